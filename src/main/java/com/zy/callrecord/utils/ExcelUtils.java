/*
 * Imports phone numbers and optional names from the first sheet of an .xls or .xlsx file.
 * readExcelMaybeCells opens the workbook. getMaybeCellsIndex then scores the cells of at most the
 * first five rows to pick a phone column and a name column. The main loop walks every row and
 * keeps the phone cells that checkMaybeNumber accepts. Each accepted row appends to the caller's
 * phones and names lists in step, so equal indexes pair up, and runs saveFunc right after; formula
 * cells are evaluated to their value before any check.
 */
package com.zy.callrecord.utils;

import com.alibaba.sdk.android.ams.common.util.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel报表导入
 */
public class ExcelUtils {

    private static final String TAG = "ExcelUtils";

    /**
     * 读xls、xlsx文件内容，回调结果
     *
     */
    public static void readExcelMaybeCells(String filePath, List<String> phones, List<String> names, Runnable saveFunc) {
        Workbook workbook = null;
        FormulaEvaluator evaluator = null;   //公式计算

        // Pattern "0" prints a numeric cell as a whole number with no grouping or exponent, so a
        // phone stored as 13812345678.0 becomes "13812345678"; any fraction is rounded away.
        DecimalFormat df = new DecimalFormat("0");

        Integer[] cellIndexes = null;
        try {
            FileInputStream inputStream = new FileInputStream(filePath);

            // The format is chosen by extension only, case-sensitively; any other path, such as
            // "a.XLSX" or ".csv", returns without touching the lists.
            if (filePath.endsWith(".xls")) {
                workbook = new HSSFWorkbook(inputStream);
            } else if (filePath.endsWith(".xlsx")) {
                workbook = new XSSFWorkbook(inputStream);
            } else {
                return;
            }

            Sheet sheet = workbook.getSheetAt(0);   // 第一个工作表

            // Rows up to the last one, blank rows between them included.
            int rowN = sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1;
            int cellN;

            // An empty sheet returns here. The physical-count test above is needed because
            // getLastRowNum is 0 both for an empty sheet and for a sheet holding only row 0; rows
            // at indexes 0 and 4 give rowN 5.
            if (rowN == 0)
                return;

            // The column count comes from the first row present only. getLastCellNum is the last
            // cell index plus one.
            cellN = sheet.getRow(sheet.getFirstRowNum()).getLastCellNum();
            LogUtils.d(TAG, "列数:" + cellN);

            evaluator = workbook.getCreationHelper().createFormulaEvaluator();

            //先获取姓名和号码的列索引
            cellIndexes = getMaybeCellsIndex(sheet, evaluator, rowN, cellN);

            // The indexes differ only when a name column scored higher than column 0. If no cell
            // looked like a name, nameCol stays 0, so names are read from column 0 unless the
            // phone column is also 0, in which case every name is empty.
            boolean hasName = cellIndexes[0] != cellIndexes[1];

            String cellName = "";
            // Starting at 0 reads the first row too; a header there is dropped by the number check
            // below.
            int rn = 0; //如果第一行是标题，则从1开始，跳过一行，不做读取

            //遍历行
            for (int i = rn; i < rowN; i++) {

                Row row = sheet.getRow(i);  //获取行
                if (row == null) //空行
                    continue;

                // A missing or blank cell evaluates to null and the row is skipped; a formula
                // gives its computed value.
                CellValue cellValue = evaluator.evaluate(row.getCell(cellIndexes[0]));

                if (cellValue == null) //判断是否为空
                    continue;

                String value = "";

                if (cellValue.getCellTypeEnum() == CellType.STRING) {
                    value = cellValue.getStringValue();

                } else if (cellValue.getCellTypeEnum() == CellType.NUMERIC) {

                    value = df.format(cellValue.getNumberValue());
                } else
                    continue;

                if (StringUtil.isBlank(value))
                    continue;

                // Spaces and dashes are stripped before storing, so "138-1234 5678" is kept as
                // "13812345678".
                value = value.replaceAll(" ", "").replaceAll("-", "");

                // Rows whose cell, after stripping, is under 4 characters or holds any non-digit
                // are dropped.
                if (!checkMaybeNumber(value)) {
                    LogUtils.d(TAG, "不是数字:" + cellN);
                    continue;
                }

                if (hasName) { //有姓名
                    // The name cell is read only for accepted phone rows; a non-string name, such
                    // as a number, becomes empty so names stays aligned with phones.
                    cellValue = evaluator.evaluate(row.getCell(cellIndexes[1]));    //获取姓名
                    if (cellValue == null) {
                        cellName = "";
                    } else if (cellValue.getCellTypeEnum() == CellType.STRING) {

                        cellName = cellValue.getStringValue();
                    } else {
                        cellName = "";
                    }
                }

                //添加到列表中
                phones.add(value);
                names.add(cellName);
                // saveFunc runs once per accepted row, after both lists have grown, so it can read
                // the newest pair at the last index.
                saveFunc.run();
            }

            // An IOException from opening or parsing is printed and swallowed, and rows already
            // added stay in the lists.
            workbook.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取号码列索引的哪一列，查询行数不能超过5行
     *
     * @return 0下标是手机号码列索引，1下标是姓名列索引
     */
    private static Integer[] getMaybeCellsIndex(Sheet sheet, FormulaEvaluator evaluator, int rowN, int cellN) {
        // Per-column scores keyed by column index; a column has no entry until one of its cells
        // qualifies.
        Map<Integer, Integer> numColNum = new HashMap<>();  //号码列对应疑似数字数量
        Map<Integer, Integer> nameColNum = new HashMap<>(); //姓名列对应疑似姓名数量

        //遍历前五行
        int numCol = 0, nameCol = 0;  //号码所在列索引,默认为0，第一列
        int countNum = 0, countName = 0;    //号码个数，姓名个数

        // Only the first five row indexes are scanned, fewer when the sheet is shorter; missing
        // rows inside that range are skipped, not replaced.
        final int checkRowN = rowN > 5 ? 5 : rowN;

        DecimalFormat df = new DecimalFormat("0");

        Integer num; //某列的个数

        for (int i = 0; i < checkRowN; i++) { //每次检测前五行

            Row row = sheet.getRow(i);
            if (row == null) //空行
                continue;
            //遍历列
            for (int j = 0; j < cellN; j++) {

                CellValue cellValue = evaluator.evaluate(row.getCell(j));
                if (cellValue == null) //判断是否为空
                    continue;

                String value;

                if (cellValue.getCellTypeEnum() == CellType.NUMERIC) {

                    value = df.format(cellValue.getNumberValue());
                } else if (cellValue.getCellTypeEnum() == CellType.STRING) {
                    value = cellValue.getStringValue();
                } else
                    continue;

                //疑似号码
                if (checkMaybeNumber(value)) {
                    num = numColNum.get(j);
                    if (num == null)
                        num = 0;

                    num++;

                    // An 11-digit value scores 2 instead of 1, so a column holding 13812345678 in
                    // three rows scores 6 while a column of 7-digit numbers in the same rows
                    // scores 3.
                    if (value.length() == 11)
                        num++;  //如果碰到疑似手机号，加多一个权重

                    numColNum.put(j, num);

                    // The test is strictly greater, so on a tie the column that reached the score
                    // first keeps the win; with no qualifying cell the index stays 0.
                    if (num > countNum) {
                        countNum = num;
                        numCol = j;
                    }
                } else if (cellValue.getCellTypeEnum() == CellType.STRING) {    //如果是字符串，那么测试是否疑似姓名
                    // Numeric cells never reach this branch, and a string that passes
                    // checkMaybeNumber counts only as a number.
                    if (NameUtils.checkMaybeName(value) || NameUtils.hasFirstName(value)) {
                        num = nameColNum.get(j);
                        if (num == null)
                            num = 0;

                        num++;

                        //疑似中文姓名的长度
                        if (value.length() == 3 || value.length() == 2)
                            num++;  //如果碰到疑似中文姓名，加多一个权重

                        // Names of two or three characters score 2, other accepted names 1.
                        nameColNum.put(j, num);

                        if (num > countName) {
                            countName = num;
                            nameCol = j;
                        }
                    }
                }
            }
        }

        return new Integer[]{numCol, nameCol};
    }

    /**
     * Accepts a value whose text, after removing spaces and dashes, is at least 4 characters long
     * and all ASCII digits; "021-1234" becomes "0211234" and passes, "123" or "12a4" fail, and
     * blank input is false.
     */
    private static boolean checkMaybeNumber(String value) {

        if (StringUtil.isBlank(value))
            return false;

        value = value.replaceAll(" ", "").replaceAll("-", "");

        if (value.length() < 4 || !value.matches("[0-9]+")) {

            LogUtils.d("Excel", "不是数字:" + value);
            return false;
        }

        return true;
    }
}
