/*
 * Parses a JSON text whose top-level value is an object holding a "result" object with string
 * fields "status" and "desc", and copies both into a new ResultVO. A missing key throws
 * JSONException, and a top-level value that is not an object fails the cast with
 * ClassCastException.
 */
package com.dalratec.app.common;

import com.dalratec.app.entity.ResultVO;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 解析json数据类
 */
public class JSONUtil {
    public static ResultVO getResult(String result) throws JSONException {
        ResultVO rv = new ResultVO();
        JSONTokener jsonParser = new JSONTokener(result);
        //先用JSONTokener把整个result的字符串作了解析后，使用 jsonObject返回对象节点集合。（result）
        JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
        //获取result节点
        JSONObject resultObj = jsonObject.getJSONObject("result");
        rv.setStatus(resultObj.getString("status"));
        rv.setDesc(resultObj.getString("desc"));
        return rv;
    }
}
