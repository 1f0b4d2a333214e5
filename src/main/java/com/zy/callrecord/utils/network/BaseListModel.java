package com.zy.callrecord.utils.network;

import java.util.List;

/**
 * The reply envelope whose data is a list.
 */
public class BaseListModel<T> extends BaseModel<List<T>> {
}
