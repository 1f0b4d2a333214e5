package com.zy.callrecord.utils;

/**
 * Guesses whether a cell of an imported sheet holds a Chinese person's name.
 */
public class NameUtils {
    private static final String FIRST_NAMES = "赵钱孙李周吴郑王冯陈褚卫蒋沈韩杨朱秦尤许何吕施张孔曹严华金魏陶姜戚谢邹喻柏水窦章云苏潘葛范彭郎鲁韦昌马苗凤花方俞任袁柳鲍史唐费薛雷贺倪汤滕殷罗毕郝邬安常乐于傅齐康伍余顾孟黄萧尹姚邵汪毛狄米贝明臧戴宋庞熊纪舒屈项祝董梁杜阮蓝闵席季贾路江童颜郭梅盛林钟徐邱骆高夏蔡田樊胡凌霍虞万柯管卢莫房解应丁邓洪包石崔龚程邢裴陆荣翁荀甄曲封储靳焦牧山谷车侯全班秋仲伊宫宁仇栾暴甘厉戎祖武符刘景詹龙叶幸黎白蒲邰从鄂咸卓蔺池乔阳胥能苍双闻党翟谭贡劳姬申扶冉宰雍桑桂牛寿边燕冀浦尚温庄晏柴瞿阎连习艾鱼容向古易慎廖庾终居衡步都耿满弘匡国文寇广禄东欧沃利蔚越隆师巩聂晁勾敖融冷辛阚那简饶曾沙养鞠须丰巢关蒯相查后荆红游竺权逯盖益桓公";

    /**
     * Two to four Chinese characters, e.g. "王小明".
     */
    public static boolean checkMaybeName(String value) {
        return value != null && value.trim().matches("[\\u4e00-\\u9fa5]{2,4}");
    }

    /**
     * Starts with a common Chinese surname.
     */
    public static boolean hasFirstName(String value) {
        return value != null && !value.trim().isEmpty() && FIRST_NAMES.indexOf(value.trim().charAt(0)) >= 0;
    }
}
