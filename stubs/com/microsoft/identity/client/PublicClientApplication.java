/*
 * Stand-in for MSAL (Microsoft's sign-in library): Microsoft's sign-in service can't be had here.
 * It reads the config file the app writes, signs the login hint in without a prompt, issues
 * access tokens it makes itself, and keeps the signed-in accounts of each client id in the app's
 * preferences, so that the next call for a known user takes the silent path.
 */
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.microsoft.identity.client.exception.MsalClientException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    private final SharedPreferences accounts;
    private final String clientId;
    private final String authority;

    private PublicClientApplication(Context context, String clientId, String authority) {
        this.accounts = context.getSharedPreferences("msal_standin_accounts", Context.MODE_PRIVATE);
        this.clientId = clientId;
        this.authority = authority;
    }

    public static void createMultipleAccountPublicClientApplication(Context context, File configFile,
            IMultipleAccountApplicationCreatedListener listener) {
        String clientId;
        String authority = "";
        try (Scanner scanner = new Scanner(configFile, "UTF-8")) {
            JSONObject config = new JSONObject(scanner.useDelimiter("\\A").next());
            clientId = config.optString("client_id");
            JSONArray authorities = config.optJSONArray("authorities");
            if (authorities != null && authorities.length() > 0) {
                authority = authorities.getJSONObject(0).getJSONObject("audience").optString("tenant_id");
            }
        } catch (Exception e) {
            listener.onError(new MsalClientException("Config file can't be read: " + e));
            return;
        }
        if (clientId.isEmpty()) {
            listener.onError(new MsalClientException("Config file has no client_id"));
            return;
        }
        listener.onCreated(new PublicClientApplication(context, clientId, authority));
    }

    private Set<String> userNames() {
        return new HashSet<>(accounts.getStringSet(clientId, new HashSet<>()));
    }

    @Override
    public void getAccounts(LoadAccountsCallback callback) {
        List<IAccount> result = new ArrayList<>();
        for (String userName : userNames()) {
            result.add(account(userName));
        }
        callback.onTaskCompleted(result);
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, String loginHint, AuthenticationCallback callback) {
        // A null or empty hint fails here, whereas MSAL would still show its interactive sign-in
        // and let the user pick an account.
        if (loginHint == null || loginHint.isEmpty()) {
            callback.onError(new MsalClientException("No login hint to sign in"));
            return;
        }
        Set<String> userNames = userNames();
        userNames.add(loginHint);
        accounts.edit().putStringSet(clientId, userNames).apply();
        callback.onSuccess(result(account(loginHint)));
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, IAccount account, String authority, SilentAuthenticationCallback callback) {
        if (!userNames().contains(account.getUsername())) {
            callback.onError(new MsalClientException("Account is not signed in: " + account.getUsername()));
            return;
        }
        callback.onSuccess(result(account));
    }

    private IAccount account(String userName) {
        return new IAccount() {
            @Override
            public String getUsername() {
                return userName;
            }

            @Override
            public String getAuthority() {
                return authority;
            }
        };
    }

    private static IAuthenticationResult result(IAccount account) {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        String token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return new IAuthenticationResult() {
            @Override
            public String getAccessToken() {
                return token;
            }

            @Override
            public IAccount getAccount() {
                return account;
            }
        };
    }
}
