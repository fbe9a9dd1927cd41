// Plain stand-in for the fiscal printer driver (a device driver in another app, not to be
// had here): it prints nothing and answers each task in the shape that MyApp reads.
package ru.atol.drivers10.service;

import org.json.JSONException;
import org.json.JSONObject;

public class FptrServiceStandIn extends IFptrService.Stub {

    public static final String VERSION = "stand-in 1.0";

    @Override
    public String getServiceVersion() {
        return VERSION;
    }

    @Override
    public String processJson(String json) {
        try {
            JSONObject task = new JSONObject(json);
            JSONObject result = new JSONObject();
            JSONObject data = new JSONObject();
            if (task.has("type")) {
                result.put("error", 0).put("description", "Ошибок нет");
                data.put("type", task.get("type"));
            } else {
                result.put("error", 2).put("description", "Не указан тип задания");
            }
            return new JSONObject().put("result", result).put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
