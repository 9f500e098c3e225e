/*
 * Signs the user in to Wialon servers and hands the chosen session to TabActivity. On creation it
 * prepares the server list, saves it through DataManager, and tries an automatic login with the
 * credentials and server stored in SharedPreferences. The enter button logs in to every known
 * server at once with the typed credentials, collects one LoginResult per server, and after the
 * last reply either enters, shows the invalid-credentials message, or opens
 * ServerListDialogFragment so the user picks a server. The demo button logs in with fixed
 * credentials on the first server. enter() stores whatever succeeded, so the next start can log in
 * automatically.
 */
package com.syvozo.gmobile.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.fragments.ServerListDialogFragment;
import com.syvozo.gmobile.util.DataManager;
import com.syvozo.gmobile.wialon.ResponseHandler;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.WialonServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, ServerListDialogFragment.OnServerSelectListener {

    private EditText login;
    private EditText password;
    private ImageView logoText;
    private TextView message;
    /**
     * Servers used by the demo and enter buttons; starts as an empty list so onClick's size check
     * works on a list, not null.
     */
    private List<WialonServer> wialonServerList = new ArrayList<>();
    /**
     * Number of login replies received in the current enter attempt; onEnterButtonClicked resets
     * it, and each reply compares it with the session count to spot the last reply.
     */
    public int counter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Runtime permission requests exist only from API 23, so older devices skip the check.
        if (Build.VERSION.SDK_INT >= 23) {
            checkPermissions();
        }

        ImageView icon = (ImageView) findViewById(R.id.logo);
        this.logoText = (ImageView) findViewById(R.id.logo_text);
        this.login = (EditText) findViewById(R.id.login);
        this.password = (EditText) findViewById(R.id.password);
        this.message = (TextView) findViewById(R.id.message);
        Button demo = (Button) findViewById(R.id.demo);
        Button enter = (Button) findViewById(R.id.enter);

        demo.setOnClickListener(this);
        enter.setOnClickListener(this);

        // The server list is prepared first so both buttons have servers to use whether or not the
        // automatic login below succeeds.
        getWialonServers();
        checkCredentials();
    }

    /**
     * Puts the saved login and password into the fields and, if the saved server JSON parses, logs
     * in automatically: success goes straight to enter(), failure only hides the progress
     * indicator and leaves the filled fields for a manual try. Missing or empty JSON makes the
     * JSONObject constructor throw, so server stays null and no attempt is made.
     */
    private void checkCredentials() {
        SharedPreferences preferences = getSharedPreferences(DataManager.CREDENTIALS, MODE_PRIVATE);
        final String login = preferences.getString(DataManager.LOGIN, "");
        final String password = preferences.getString(DataManager.PASSWORD, "");
        final String json = preferences.getString(DataManager.WIALON_SERVER, "");
        WialonServer server = null;
        try {
            server = WialonServer.getInstance(new JSONObject(json));
        } catch (JSONException ignored) {
        }
        this.login.setText(login);
        this.password.setText(password);

        if (server != null) {
            final Session session = new Session(server);
            showProgress();
            // Copied into a final local because the anonymous handler can only capture effectively
            // final variables, and server is reassigned above.
            final WialonServer finalServer = server;
            session.login(login, password, new ResponseHandler() {
                @Override
                public boolean onResultSuccess(JSONObject result) {
                    hideProgress();
                    // Result code 0 is the value parseLoginResults and onServerSelected treat as
                    // success.
                    LoginResult loginResult = new LoginResult(session, finalServer, 0, login, password);
                    enter(loginResult);
                    return true;
                }

                @Override
                public boolean onResultFailure(int errorCode) {
                    hideProgress();
                    return false;
                }
            });

        }
    }

    /**
     * The list read from DataManager is replaced by parseServers' result, and that list is what
     * gets saved back.
     */
    private void getWialonServers() {
        wialonServerList = DataManager.getWialonServers(this);
        wialonServerList = parseServers();
        DataManager.saveWialonServers(this, wialonServerList);
    }

    /**
     * Builds WialonServer objects from the wialonServers array of an embedded JSON document,
     * keeping array order and dropping entries for which WialonServer.getInstance returns null.
     */
    private List<WialonServer> parseServers() {
        JSONObject result = null;
        try {
            result = new JSONObject("{\"error\":0,\"size\":5,\"wialonServers\":[{\"mapsUrl\":\"http:\\/\\/sdk-01.tracking.example\\/map_gmaps\\/\",\"id\":1,\"sdkUrl\":\"http:\\/\\/sdk-01.tracking.example\\/ajax.html\",\"name\":\"Garage-01\",\"serverType\":\"pro\"},{\"mapsUrl\":\"http:\\/\\/sdk-02.tracking.example\\/map_gmaps\\/\",\"id\":2,\"sdkUrl\":\"http:\\/\\/sdk-02.tracking.example\\/ajax.html\",\"name\":\"Garage-02\",\"serverType\":\"pro\"},{\"mapsUrl\":\"http:\\/\\/sdk-03.tracking.example\\/map_gmaps\\/\",\"id\":3,\"sdkUrl\":\"http:\\/\\/sdk-03.tracking.example\\/ajax.html\",\"name\":\"Garage-03\",\"serverType\":\"pro\"},{\"mapsUrl\":\"http:\\/\\/sdk-02.tracking.example\\/map_gmaps\\/\",\"id\":4,\"sdkUrl\":\"http:\\/\\/sdk-04.tracking.example\\/wialon\\/ajax.html\",\"name\":\"Garage-04 Local\",\"serverType\":\"local\"},{\"mapsUrl\":\"http:\\/\\/sdk-02.tracking.example\\/map_gmaps\\/\",\"id\":5,\"sdkUrl\":\"http:\\/\\/sdk-05.tracking.example\\/wialon\\/ajax.html\",\"name\":\"Garage-05 Local\",\"serverType\":\"local\"}]}\n");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray servers = null;
        try {
            servers = result.getJSONArray("wialonServers");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<WialonServer> list = new ArrayList<>();
        for (int i = 0; i < servers.length(); i++) {
            WialonServer wialonServer = WialonServer.getInstance(servers.optJSONObject(i));
            if (wialonServer != null) {
                list.add(wialonServer);
            }
        }
        return list;
    }

    /**
     * Request code that routes the permission answer back to the matching case in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Requests only external-storage write access, and only when it is not yet granted, so a
     * device that already granted it sees no dialog.
     */
    private void checkPermissions() {
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // Both permissions start out marked granted and are then overwritten with the
                // actual answers, so a permission absent from the reply counts as granted.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                Boolean storage = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                break;
            }
            default:
                // Answers for other request codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.demo:
                // The demo login uses the first server, so an empty list shows the load error
                // instead of reading past the end.
                if (wialonServerList.size() == 0) {
                    showMessage(getString(R.string.error_failed_to_load_servers));
                    break;
                }
                showProgress();
                final WialonServer wialonServer = wialonServerList.get(0);
                final Session session = new Session(wialonServer);
                session.login("demo", "demo", new ResponseHandler() {
                    @Override
                    public boolean onResultSuccess(JSONObject result) {
                        hideProgress();
                        LoginResult loginResult = new LoginResult(session, wialonServer, 0, "demo", "demo");
                        enter(loginResult);
                        return true;
                    }

                    @Override
                    public boolean onResultFailure(int errorCode) {
                        hideProgress();
                        // Unlike the automatic login, a failed demo login shows its error through
                        // showMessage(int).
                        showMessage(errorCode);
                        return true;
                    }
                });
                break;
            case R.id.enter:
                onEnterButtonClicked();
                break;
        }

    }


    /**
     * Checks both fields, focusing the first empty one, then starts one login per known server
     * with the same credentials. Each reply, success or failure, adds a LoginResult and increments
     * counter; the reply that makes counter equal the session count passes all results to
     * parseLoginResults. Example: with three servers, the third reply of any kind ends the wait,
     * whichever order they arrive in.
     */
    void onEnterButtonClicked() {
        String login_value = login.getText().toString();
        String password_value = password.getText().toString();
        if (login_value.isEmpty()) {
            login.requestFocus();
            return;
        }
        if (password_value.isEmpty()) {
            password.requestFocus();
            return;
        }
        hideSoftKeyboard();
        showProgress();
        // Sessions are built from a copy of the server list, so the completion target
        // resultSessionList.size() is fixed at this moment.
        List<WialonServer> tmp = new ArrayList<>(wialonServerList);
        final List<Session> resultSessionList = new ArrayList<>();
        for (WialonServer server : tmp) {
            resultSessionList.add(new Session(server));
        }
        // Reset before any login starts so this attempt's replies are counted from zero.
        counter = 0;
        final List<LoginResult> loginResultList = new ArrayList<>();
        for (Session session : resultSessionList) {
            final Session curSession = session;
            final String login = login_value;
            final String password = password_value;
            curSession.login(login, password, new ResponseHandler() {

                @Override
                public boolean onResultSuccess(JSONObject result) {
                    final WialonServer wialonServer = curSession.getServer();
                    LoginResult loginResult = new LoginResult(curSession, wialonServer, 0, login, password);
                    loginResultList.add(loginResult);
                    counter = counter + 1;
                    if (counter == resultSessionList.size())
                        parseLoginResults(loginResultList);
                    return false;
                }

                @Override
                public boolean onResultFailure(int errorCode) {
                    final WialonServer wialonServer = curSession.getServer();
                    // Failures keep their errorCode so parseLoginResults can tell invalid
                    // credentials from other errors.
                    LoginResult loginResult = new LoginResult(curSession, wialonServer, errorCode, login, password);
                    loginResultList.add(loginResult);
                    counter = counter + 1;
                    if (counter == resultSessionList.size())
                        parseLoginResults(loginResultList);
                    return false;
                }
            });
        }
    }


    /**
     * Saves the login, password and server JSON to the credentials preferences that
     * checkCredentials reads on the next start, makes the session current, starts resource loading
     * and unit updates, then opens TabActivity and finishes this screen so Back does not return to
     * the login form.
     */
    void enter(LoginResult result) {
        getSharedPreferences(DataManager.CREDENTIALS, MODE_PRIVATE).edit()
                .putString(DataManager.LOGIN, result.login)
                .putString(DataManager.PASSWORD, result.password)
                .putString(DataManager.WIALON_SERVER, result.server.toJSON().toString())
                .apply();
        Session.setCurrentSession(result.session);
        result.session.loadResources(getApplicationContext());
        result.session.startUnitsUpdates();
        startActivity(new Intent(this, TabActivity.class));
        finish();
    }

    /**
     * Splits results by code: 0 success, 8 invalid login or password, anything else failure. With
     * no failures it enters if any server accepted and otherwise shows the invalid-credentials
     * message; with any failure it shows every result in the server dialog. Example: codes {0, 8,
     * 8} enter the one accepting server, {8, 8} show the message, and {0, 5} open the dialog.
     */
    void parseLoginResults(List<LoginResult> results) {
        hideProgress();
        List<LoginResult> success = new ArrayList<>();
        List<LoginResult> invalid_login = new ArrayList<>();
        List<LoginResult> failure = new ArrayList<>();
        for (LoginResult result : results) {
            switch (result.resultCode) {
                case 0:
                    success.add(result);
                    break;
                case 8:
                    invalid_login.add(result);
                    break;
                default:
                    failure.add(result);
                    break;
            }
        }
        if (failure.size() == 0) {
            if (success.size() > 0) {
                handleSuccessLogin(success);
            } else {
                showMessage(8);
            }
        } else {
            showServerSelectList(results);
        }
    }

    /**
     * A single accepting server is entered directly; several make the user choose among only the
     * successful ones.
     */
    void handleSuccessLogin(List<LoginResult> results) {
        if (results.size() == 1) {
            enter(results.get(0));
        } else {
            showServerSelectList(results);
        }
    }

    void showServerSelectList(List<LoginResult> loginResults) {
        // Sorts in place by ascending server id, so the dialog order does not depend on the order
        // the replies came in.
        Collections.sort(loginResults, new Comparator<LoginResult>() {
            @Override
            public int compare(LoginResult res0, LoginResult res1) {
                return res0.server.getId() - res1.server.getId();
            }
        });
        ServerListDialogFragment fragment = ServerListDialogFragment.newInstance(loginResults, this);
        fragment.show(getSupportFragmentManager(), "ServerListDialogFragment");
    }

    /**
     * Called by the dialog: a failed entry shows its error instead of logging in, and a successful
     * one enters.
     */
    @Override
    public void onServerSelected(LoginResult result) {
        if (result.resultCode != 0) {
            showMessage(result.resultCode);
        } else {
            enter(result);
        }
    }

    /**
     * Record of one server's login attempt: the session used, its server, the result code (0 for
     * success, otherwise the handler's error code) and the credentials that enter() saves if this
     * result is chosen.
     */
    public static class LoginResult {
        final public Session session;
        final public WialonServer server;
        final public int resultCode;
        final public String login;
        final public String password;

        LoginResult(Session session, WialonServer server, int resultCode, String login, String password) {
            this.session = session;
            this.server = server;
            this.resultCode = resultCode;
            this.login = login;
            this.password = password;
        }
    }

    /**
     * Hides the keyboard only when a view has focus, since the window token comes from that view.
     */
    public void hideSoftKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showMessage(String text) {
        this.message.setText(text);
    }

    /**
     * Maps error codes to text: 8 to invalid login or password, -1 to unknown error, and every
     * other code to server unavailable.
     */
    public void showMessage(int errorCode) {
        switch (errorCode) {
            case 8:
                showMessage(getString(R.string.invalid_login_or_password));
                break;
            case -1:
                showMessage(getString(R.string.unknown_error));
                break;
            default:
                showMessage(getString(R.string.server_unavailable));
                break;
        }
    }
}
