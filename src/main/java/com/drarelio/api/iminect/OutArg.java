package com.drarelio.api.iminect;

/**
 * 用于将Native层数据回传到java层的中转类.
 * @param <T>   回传数据的类型.
 */
public class OutArg<T> {

           /* Object which include data be generated from android native layer. */
    public T mData;

}
