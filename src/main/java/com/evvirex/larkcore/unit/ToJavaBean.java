package com.evvirex.larkcore.unit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills a bean from a JSON object by reflection, matching JSON keys to the bean's setter names.
 */
public class ToJavaBean{

    /**
     * @param jsonString json数据
     * @param selfBean   自己写好的bean
     * @param <T>        返回一个该JavaBean实例
     * @return 返回一个该JavaBean的对象
     * @throws JSONException 抛出json的Excepiotn
     */
    public static <T> T toJavaBean(String jsonString, Class<T> selfBean) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        // Only methods declared on the class itself are scanned, so inherited setters are never
        // called.
        Method[] methods = selfBean.getDeclaredMethods();
        // Public member classes serve as element types for nested objects and arrays.
        Class<?>[] classes = selfBean.getClasses();
        T instanceBean;
        try {
            // The bean needs an accessible no-argument constructor. Any failure is rethrown as
            // JSONException.
            instanceBean = selfBean.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throw new JSONException("Can not create a instance of Class " + selfBean.getName() + ".");
        }
        //可以根据json中的第一层节点的setter方法来调用
        for (Method method : methods) {
            if (method.getName().startsWith("set")) {
                //得到去除set后面的数据，如setUser解析得到User
                String methodName = method.getName();
                // Property name is the name after "set" with its first letter lowered. Example:
                // setUserName reads key "userName".
                String string = methodName.substring(methodName.indexOf("set") + "set".length());
                //得到截出部分的JavaBean属性名
                String variable = string.toLowerCase().charAt(0) + string.substring(1);
                //截出第一层json
                Object value;
                try {
                    // A missing key gives null and an explicit JSON null gives JSONObject.NULL;
                    // either way that setter is skipped and the field keeps its default.
                    value = json.opt(variable);
                } catch (Exception e) {
                    throw new JSONException("Can not find property setter for field \"" + variable
                            + "\" in Class \"" + selfBean.getName() + "\".");
                }
                //当前节点不为空  以节点名为JavaBean属性名为Class找出对应的JavaBean类
                if (value != null && value != JSONObject.NULL) {
                    // A nested class matches when its lowercased name contains the lowercased key
                    // past index 0. Example: key "lineItems" matches Bean$LineItems. Every matching
                    // class adds all elements, and no match passes an empty list.
                    if (json.get(variable).getClass() == JSONArray.class) {
                        ArrayList<Object> objects = new ArrayList<>();
                        JSONArray array = json.getJSONArray(variable);
                        for (Class<?> aClass : classes) {
                            // 找到Class便封装入objects数组中
                            if (aClass.getName().toLowerCase().indexOf(variable.toLowerCase()) > 0) {
                                for(int i=0;i<array.length();i++){
                                    objects.add(ToJavaBean.toJavaBean(array.optJSONObject(i).toString(), aClass));
                                }

                            }
                        }
                        try {
                            // The setter must accept an ArrayList, for example through a List
                            // parameter.
                            method.invoke(instanceBean, objects);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            throw new JSONException("Can not find property setter for field \"" + variable
                                    + "\" in Class \"" + selfBean.getName() + "\".");
                        }
                    } else if (json.get(variable).getClass() == JSONObject.class) {
                        // The setter is called once per matching nested class, and never if none
                        // matches.
                        for (Class<?> aClass : classes) {
                            if (aClass.getName().toLowerCase().indexOf(variable.toLowerCase()) > 0) {
                                try {
                                    method.invoke(instanceBean, ToJavaBean.toJavaBean(json.get(variable).toString(), aClass));
                                } catch (Exception e) {
                                    throw new JSONException("Can not find property setter for field \"" + variable
                                            + "\" in Class \"" + selfBean.getName() + "\".");
                                }

                            }
                        }
                    } else {
                        try {
                            // The value keeps its parsed type. invoke only unboxes and widens, so
                            // 12 suits an int or long setter, while 12.5 (a Double) fails for int
                            // and becomes a JSONException.
                            method.invoke(instanceBean, json.get(variable));
                        } catch (Exception e) {
                            throw new JSONException("Can not find property setter for field \"" + variable
                                    + "\" in Class \"" + selfBean.getName() + "\".");
                        }

                    }
                }
            }
        }
        return instanceBean;
    }

}
