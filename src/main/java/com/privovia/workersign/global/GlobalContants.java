/*
 * Builds server URLs from ConfigureContants.HTTP_SERVER_HOST and lists endpoint paths. The
 * version-check and project endpoints are relative paths, while TEST_ADDR and ADD_CARD are already
 * full URLs.
 */
package com.privovia.workersign.global;

public class GlobalContants {
    public static final String ALIPY_IMAGE_URL = "http://pic.service.example";
    public static final String APPLICATION = "gomeetsign";
    public static final String APPLICATION_PARAM = "gomeetsign/webapi";
    public static final String HTTP_SERVER = ConfigureContants.HTTP_SERVER_HOST;
    /**
     * Host plus "/" plus the application name, without the API path segment.
     */
    public static final String HTTP_SERVER_PRO = HTTP_SERVER + "/" + APPLICATION;
    public static final String VERSION_CHECK = "versionCheck/versionCheckFace";//版本检测


    /**
     * Host plus "/gomeetsign/webapi"; the full test and card URLs below are built on it.
     */
    public static final String HTTP_SERVER_ROOT = HTTP_SERVER + "/" + APPLICATION_PARAM;//服务器地址+项目名；


    //----------------------接口地址
    public static final String QUERY_WORKER_BYIDNUMBER = "facesign/employees/insertEmployeesFaceSignByIdCard/v2";
    /**
     * Relative path, sent through WebUtil.doGet together with the coordinate parameters.
     */
    public static final String QUERY_SCOPE_PROJECT = "subproject/project/queryScopeProjectV2";// 查找周围的项目
    public static final String QUERY_FACEID = "facesign/employees/insertEmployeesFaceSign/v2";// 考勤

    //----------------------------------测试地址

    public final static String TEST_ADDR = HTTP_SERVER_ROOT + "/testApi";

    //------------------------绑卡
    public static final String ADD_CARD = HTTP_SERVER_ROOT + "/ac/acard";//绑卡
}
