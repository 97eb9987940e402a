package com.welroza.idphoto.ui.util;

/**
 * 常量类
 **/
public class Constant {

    /** 广告，无价格 **/
    public static final int VALUE_NO_ECPM = -1 ;
}
