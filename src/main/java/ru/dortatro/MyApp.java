package ru.dortatro;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.atol.drivers10.service.IFptrService;

public class MyApp extends Application {

    public static final String LOGS_MESSAGE = "Default log";//для логов
    public static final String ACTION_LOGS_MESSAGE = MyApp.class.getName() + "LogsBroadcast";

    private static Context context;
    private static IFptrService fptrServiceBinder;
    private static DBHelper dbHelper;//БД для хранения запросов/ответов


    class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            // конструктор суперкласса
            super(context, "AtolQueue", null, 1);
            //param 1: The name of the database file
            //param2: (cursor factory) are specific need-to-use cases, and can be ignored
            //param3: Integer that defines the version of our database
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            //Описываем операции в событии onCreate
            String dbSQL = "create table queue (" +
                    "id integer primary key autoincrement," +
                    "uuid text unique," +
                    "data text" +
                    ");";
            db.execSQL(dbSQL);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //Описываем операции в событии onUpgrade
        }
    }

    private static void sendBroadcastMessage(String logString) {
        //Send a broadcast to the activity with the necessary information
        if (!logString.isEmpty()) {
            Intent intent = new Intent(ACTION_LOGS_MESSAGE);
            intent.putExtra(LOGS_MESSAGE, logString);
            LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            fptrServiceBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            fptrServiceBinder = IFptrService.Stub.asInterface(service);
            try {
                sendBroadcastMessage("AIDL-сервис подсоединен");
                sendBroadcastMessage("Версия драйвера: " + fptrServiceBinder.getServiceVersion());
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                sendBroadcastMessage("AIDL-сервис не смог подключиться.\n" + errors.toString());
            }
        }
    };

    public void onCreate() {
        super.onCreate();

        this.context = getApplicationContext();//глобальный контекст

        //стартуем сервис Атола
        Intent intent = new Intent();
        intent.setAction("ru.atol.drivers10.service.SERVICE");
        intent.setPackage("ru.atol.drivers10.service");
        boolean bResult = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (bResult)
            Log.d("D", "Bind oncreate service Succeeded");
        else
            Log.d("D", "Bind oncreate service failed");

        dbHelper = new DBHelper(this);
    }

    public static Context getAppContext() {
        return MyApp.context;
    }

    public static String atolWork(String method, String resource, String body) {
        String result = "";
        if (method.equals("POST")) {//добавление задания
            if (resource.equals("requests")) {//добавление
                JSONObject jsonFromWeb = new JSONObject();
                String whereUUID = "";
                try {//вытаскиваем whereUUID
                    jsonFromWeb = new JSONObject(body);
                    whereUUID = jsonFromWeb.getString("uuid");
                } catch (Exception e) {//пришел JSON кривой
                    sendBroadcastMessage("Не смогли разобрать JSON. " + e.getMessage());
                    return "";
                }

                if (-1 == dbInsert(whereUUID, "{\"results\":[{\"error\":{\"code\": 0,\"description\":\"Ошибок нет\"},\"status\":\"wait\"}]}")) {
                    //!!!запоминаем с текущим UUID
                    sendBroadcastMessage("Невозможно добавить задание. Скорее всего задание с указанным UUID уже было добавлено.");
                    return "";
                }
                result = "{\"uuid\": \"" + whereUUID + "\"}";


                JSONArray jsonArray = new JSONArray();
                try {//тут смотрим, array там пришел или объект
                    if (jsonFromWeb.optJSONArray("request") != null) {
                        jsonArray = jsonFromWeb.getJSONArray("request");
                    } else if (jsonFromWeb.optJSONObject("request") != null) {
                        jsonArray.put(jsonFromWeb.getJSONObject("request"));//добавляем в массив
                    }
                } catch (Exception e) {
                    sendBroadcastMessage("Ошибка. Отсутствует поле request в запросе.");
                    dbUpdate(whereUUID, "{\"results\":[{\"error\":{\"code\":998,\"description\":\"Отсутствует поле request в запросе\"},\"status\":\"error\"}]}");
                    return "";
                }
                final JSONArray finalJsonArray = jsonArray;//делаем финальным, т.к. будем впихивать в тред
                //кидаем выполнятся в другой тред
                final String finalWhereUUID = whereUUID;//а это в тред потанцует, поэтому пилим финальный
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            String dataForDB = "{\"results\":[";//заготовка для json ответа, который сохраняется в БД
                            boolean bFlagSchitatNeNado = false;//после первой ошибки остальные задания не выполняются
                            for (int ijson = 0; ijson < finalJsonArray.length(); ++ijson) {
                                if (ijson != 0)
                                    dataForDB = dataForDB + ",";//добавляем запятую после предыдущего элемента
                                if (bFlagSchitatNeNado) {
                                    dataForDB = dataForDB + "{\"error\":{\"code\":1,\"description\":\"Выполнение прервано\"},\"status\":\"interrupted\"}";
                                } else {//выполняем задание
                                    String currentTask = finalJsonArray.getJSONObject(ijson).toString();//текущее задание
                                    String jsonStr = fptrServiceBinder.processJson(currentTask);
                                    JSONObject jResult = new JSONObject(jsonStr);

                                    //парсим ошибки и вытаскиваем error и description
                                    String sError = jResult.getJSONObject("result").getString("error");
                                    String sDescription = jResult.getJSONObject("result").getString("description");
                                    String sData = jResult.getJSONObject("data").toString();

                                    if (jResult.getJSONObject("result").getInt("error") > 0) {//вытащили error больше нуля - элемент выполнен с ошибками
                                        dataForDB = dataForDB + "{\"error\":{\"code\":" + sError + ",\"description\":" + JSONObject.quote(sDescription) + "},\"status\":\"error\"}";
                                        bFlagSchitatNeNado = true;//если одна ошибка случилась, больше ничего не считаем
                                    } else//ошибок нет
                                        dataForDB = dataForDB + "{\"error\":{\"code\":" + sError + ",\"description\":" + JSONObject.quote(sDescription) + "},\"status\":\"ready\",\"result\":" + sData + "}";
                                }
                            }
                            //закрываем скобки
                            dataForDB = dataForDB + "]}";//записываем в БД
                            dbUpdate(finalWhereUUID, dataForDB);
                        } catch (Exception e) {
                            StringWriter errors = new StringWriter();
                            e.printStackTrace(new PrintWriter(errors));
                            sendBroadcastMessage("Ошибка при работе с драйвером Атол.\n" + errors.toString());
                            dbUpdate(finalWhereUUID, "{\"results\":[{\"error\":{\"code\":997,\"description\":\"Ошибка при работе с драйвером Атол. Смотри лог приложения\"},\"status\":\"error\"}]}");
                        }
                    }
                }).start();
            }
            return result;
        } else {//чтение задания
            if (resource.equals("requests")) {
                return dbRead(body);
            }
        }
        return "";
    }


    public static Long dbInsert(String uuid, String data) {
        //вставляет в БД строку с uuid и data. Если такой UUID уже есть - не вставляет.
        SQLiteDatabase database = dbHelper.getWritableDatabase();// подключаемся к БД
        ContentValues cv = new ContentValues();
        cv.put("uuid", uuid);
        cv.put("data", data);
        return database.insert("queue", null, cv);
    }

    public static void dbUpdate(String uuid, String data) {
        //обновление данных в БД с указанным uuid
        SQLiteDatabase database = dbHelper.getWritableDatabase();// подключаемся к БД
        ContentValues cv = new ContentValues();
        cv.put("data", data);
        database.update("queue", cv, "uuid = ?",
                new String[]{uuid});
    }

    public static String dbRead(String uuid) {
        String result = "";
        //получаем данные по uuid из БД
        SQLiteDatabase database = dbHelper.getReadableDatabase();// подключаемся к БД
        // курсор
        Cursor c = database.query("queue", new String[]{"data"}, "uuid = ?",
                new String[]{uuid}, null, null, null, "1");

        // ставим позицию курсора на первую строку выборки
        if (c.moveToFirst()) {
            // определяем номера столбцов по имени в выборке
            int dataColIndex = c.getColumnIndex("data");

            do {
                // получаем значение по номеру столбца
                result = c.getString(dataColIndex);
            } while (c.moveToNext());//переходим к следующей позиции
        }
        c.close();
        return result;
    }
}
