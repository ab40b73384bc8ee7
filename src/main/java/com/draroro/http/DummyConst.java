package com.draroro.http;

/**
 * api is built once at class load, while action and controller are still null; later writes never
 * change it.
 */
public class DummyConst {

	  // string to use for action
    public static String action;

    // string to use for controller
    public static String controller;

    // jsonobject
    public static String jsonObject = "{" +
            "\"id\":1," +
            "\"name\":\"sample\","+
            "\"age\":"+21+","+
            "\"email\":\"sample.user@mail.example" +
            "\"},";
    
    // string to use for output
    public static String api = "{\n"+"\"action\":"+"\""+action+"\""+","+"\"status\":"+"\"OK\","+"\"object\":"+jsonObject+"\"controller\":"+controller+"\n"+"}";
}
