/*
 * Gathers the app's networking and storage helpers. Its static calls send requests to the web
 * service, keep the auth token in a private file and in the WebView cookie store, and show a
 * progress dialog with a random tip while a request runs. Each request builds its own client and
 * attaches the stored auth_token as a cookie. It also adds an HTTP Basic header when useBasicAuth
 * is set, or always for GET. Failures come back as an empty string, or for sendToWebService as a
 * JSON object whose "error" field checkValidity and alertJSONErrors read. NetworkGetTask runs a
 * GET off the UI thread and hands the text to an AsyncGetListener.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class APIHelper {

    /**
     * Static, so one loading dialog at a time is shared across the app; loadingStart replaces it
     * and loadingDone dismisses it.
     */
    public static ProgressDialog loadingDialog = null;
    /**
     * Shared by loadingStart and NetworkGetTask, so whichever ran last owns this slot, and
     * removing callbacks cancels only that latest task.
     */
    public static Runnable mUpdateTimeTask = null;
    /**
     * A no-argument Handler binds to the Looper of the thread that first loads this class, so that
     * must be a thread with a Looper, such as the UI thread.
     */
    public static Handler mHandler = new Handler();
    /**
     * Base address of the service; the setCookie, getCookies and deleteCookie parameters with the
     * same name hide this field inside those methods.
     */
    public static String domain = "https://www.weightloss-app.example/";
    /**
     * Read by sendToWebService, putToWebService, putImageToWebService and deleteToWebService to
     * decide whether to add Basic credentials; getFromWebService adds them regardless.
     */
    public static boolean useBasicAuth = false;
    /**
     * Tips shown in the progress dialogs; an index is drawn with Random.nextInt over the array
     * length, so every entry can appear and the array must stay non-empty.
     */
    public static String motivationals[] =
            {"Au lieu de peser les quantités, faites preuve de bon sens. Par exemple, limitez le pain si vous mangez déjà des pâtes !",
             "Pensez à réduire vos apports en sel, qui est l'ennemi silencieux de la perte de poids !",
             "Si vous avez du mal à vous passer de soda, essayez de mettre du citron, de la menthe ou des fruits rouges dans votre eau.",
             "Fixez vous des objectifs raisonnables et donnez vous du temps pour les atteindre.",
             "Ecoutez votre faim et apprenez à reconnaître la satiété !",
             "Soignez vos assiettes, le plaisir de manger commence par la vue !",
             "Fixez vous de petits défis réalistes pour vous aider à avancer.",
             "Personne n'est parfait, un excès ne doit pas vous décourager.",
             "Ne pensez pas que les soda \"Light\" vous aide à maigrir : le sucre artificiel dérègle l'organisme !",
             "Relisez vos motivations de départ pour ne pas abandonner !",
             "Pensez à tenir votre carnet alimentaire ! Cela vous aidera à progresser vers vos objectifs.",
             "Votre estomac n'est pas une poubelle, ne le traitez pas comme tel !",
             "Pour manger juste à votre faim, mangez plus lentement. Machez 10 fois chaque bouchée et reposez votre fourchette !",
             "Hydrater vous suffisemment ! Vous limiterez les risques de retention d'eau.",
             "Vous n'avez pas pris du poids en 10 jours, vous ne perdrez pas tout en 10 jours. Persévérez !",
             "Mangez pour vivre, ne vivez pas pour manger.",
             "Apprenez à distinguer la faim de l'envie de manger.",
             "Il existe plein de façons de se défaire du stress, méditez au lieu de manger !",
             "Pour prévenir les dérapages, ne lésignez pas sur les encas équilibrés !",
             "Trouvez une activité qui vous plait, vous ferez du sport sans même vous en rendre compte !",
             "L'alimentation joue sur votre santé, pensez à vous et mangez pour votre futur.",
             "Dormez 30 min de plus ! Le manque de sommeil est un facteur de prise de poids.",
             "Attention à l'acool. C'est très calorique mais pauvre en nutriment.",
             "Prévoyez vos repas à l'avance, cela vous aidera à tenir vos bonnes résolutions.",
             "Les petits ruisseaux font les grandes rivières : notez ce que vous mangez dans votre carnet, même les petits encas.",
             "Le stress fait partie de la vie. Apprennez à le gérer autrement qu'avec la nourriture.",
             "Chaque petite victoire vous rapproche de votre objectif.",
             "Vous avez le droit de vous faire plaisir, mais sachez vivre ce plaisir sans culpabilité.",
             "Une table, une assiette, une chaise. Ritualiser son repas, c'est le respecter !",
             "Si vous n'avez plus faim, ne vous forcez pas à finir, vous pourrez re-manger plus tard !",
             "Brossez vous les dents juste après le diner ; vous réduirez vos chances de remanger quelque chose.",
             "Si vous abandonnez aujourd'hui, vous vous en voudrez demain !",
             "Dans 6 mois, vous vous remercierez de vos efforts.",
             "Parfois ce n'est pas de la faim mais de l'ennui, trouvez une activité !",
             "Plutôt que : \"je veux perdre 10 kg\", pensez : \"je veux perdre 10 fois 1 kg\", et voyez chaque kg perdu comme une réussite",
             "Les efforts d'aujourd'hui font le corps de demain.",
             "On ne peut pas être parfait tout le temps, mais on peut faire de son mieux la plupart du temps.",
             "Les seuls efforts que vous regretterez seront ceux que vous n'avez pas fait.",
             "Redécouvrez les fruits et les légumes, ils seront sûrement meilleurs que dans vos souvenirs !",
             "Testez de nouveaux aliments, la diversité est votre meilleur allié minceur.",
             "Jouez avec les épices et les condiments pour que chaque plat soit un moment de plaisr.",
             "Ce n'est pas grave de laisser de la nourriture dans votre assiette si vous n'avez plus faim.",
             "Mangez lentement et prenez le temps de vous demander si vous avez encore faim.",
             "Ne mangez pas sans faim mais n'attendez pas d'être affamé pour manger !",
             "Personne ne va vous juger si vous refusez le gâteau qu'on vous propose.",
             "Prenez la peine de cuisiner, vous aurez d'autant plus de plaisir à manger ce que vous préparez vous-mêmes !",
             "Soyez curieux, vous découvrirez plein d'aliments sains et délicieux pour vous faire plaisir.",
             "Apprenez à lire les étiquettes nutritionnelles et à reconnaître vos faux amis.",
             "Vous pouvez résister à la tentation, ayez confiance en vous !",
             "Préparez vos listes de courses, elles vous aideront à ne pas craquer pour des aliments que vous regretterez."};

    /**
     * Shows the value of the "error" key in a dialog with a single close button. If the object has
     * no "error" key, getString throws, the trace is printed and no dialog appears.
     */
    public static void alertJSONErrors(JSONObject j, Activity a) {
        try {
            new AlertDialog.Builder(a).setTitle(a.getString(R.string.erreur))
                    .setMessage(j.getString("error"))
                    .setNegativeButton(a.getString(R.string.fermer),
                            new DialogInterface.OnClickListener() {
                                // The button only needs to close the dialog, which the builder's
                                // negative button already does, so the handler does nothing.
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    return;
                                }
                            }).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Held in the "user:password" form that HTTP Basic auth expects, so it can be Base64-encoded
     * as is into the Authorization header.
     */
    private static String basicCredentials = "API_USER:API_PASSWORD";

    /**
     * Sends params as the request body and parses the reply as JSON. It returns null on a bad URL
     * or an unparsable reply, and an object holding only "error" when the server cannot be
     * reached.
     */
    public static JSONObject sendToWebService(Activity activity, String queryTarget, String params) {
        URL url;
        URLConnection conn;
        BufferedReader rd;
        String line;
        JSONObject ret = null;
        try {
            url = new URL(queryTarget);
            conn = url.openConnection();
            // The token comes from the private file written through saveData; when that file is
            // absent getData gives null and no cookie is sent.
            String auth_token = getData(activity, "auth_token");
            if (auth_token != null) {
                String cookie = "auth_token=" + auth_token;
                conn.setRequestProperty("Cookie", cookie);
            }
            if (useBasicAuth) {
                String basicAuth =
                        "Basic " + Base64.encodeToString(basicCredentials.getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", basicAuth);
            }
            // Output is enabled even when params is empty, in which case no body is written.
            conn.setDoOutput(true);
            // The params string must be non-null, because equals is called on it; an empty string
            // means a request without a body.
            if (!params.equals("")) {
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                try {
                    wr.write(params);
                    wr.flush();
                } finally {
                    wr.close();
                }
            }
            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder everything = new StringBuilder();
            try {
                while ((line = rd.readLine()) != null) {
                    // Each line gets a newline back, since readLine strips it, so the JSON text
                    // keeps its line breaks.
                    everything.append(line).append("\n");
                }
            } finally {
                rd.close();
            }
            try {
                JSONTokener jt;
                // An empty body is treated as an empty JSON object
                if (everything.length() == 0) {
                    jt = new JSONTokener("{}");
                } else {
                    jt = new JSONTokener(everything.toString());
                }
                // A parse failure leaves ret as null, and that null is what the caller receives.
                ret = new JSONObject(jt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Any I/O failure, such as no network or an HTTP error status that makes
            // getInputStream throw, becomes {"error": <unreachable-server text>}. checkValidity
            // then returns -1 for it.
            ret = new JSONObject();
            try {
                ret.put("error", activity.getString(R.string.serveur_injoignable));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        return ret;
    }

    public static String putToWebService(Activity activity, String queryTarget) {
        // Delegates with null params, so the PUT goes without a body.
        return putToWebService(activity, queryTarget, null);
    }

    /**
     * A non-null params (already URL-encoded) is sent as the form body of the PUT, out of the URL.
     */
    public static String putToWebService(Activity activity, String queryTarget, String params) {
        HttpPut put = new HttpPut(queryTarget);
        DefaultHttpClient httpclient = new DefaultHttpClient();

        // Credentials are offered for any host and port, and the client sends them when the server
        // challenges for them.
        if (useBasicAuth) {
            CredentialsProvider credProvider = new BasicCredentialsProvider();
            credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                    new UsernamePasswordCredentials("API_USER", "API_PASSWORD"));
            httpclient.setCredentialsProvider(credProvider);
        }
        // Each call builds its own cookie store from the activity and asks it to load the
        // "auth_token" entry, so the PUT carries the saved login.
        EasyCookieStore cs = new EasyCookieStore(activity);
        cs.cookieFromFile("auth_token");
        httpclient.setCookieStore(cs);

        try {
            // The body is sent verbatim as form data, so params must already be URL-encoded;
            // StringEntity does not encode it.
            if (params != null) {
                StringEntity body = new StringEntity(params);
                body.setContentType("application/x-www-form-urlencoded");
                put.setEntity(body);
            }
            HttpResponse response = httpclient.execute(put);
            StatusLine status = response.getStatusLine();

            // Any status of 400 or more gives "", the same value as a network failure or an empty
            // body, so callers cannot tell these cases apart.
            if (status.getStatusCode() >= 400) {
                return "";
            }
            InputStream is = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    // readLine drops line ends, so one newline is appended per line; a reply of
                    // "ok" comes back as "ok\n".
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                    // The return sits in the finally block after the stream closes, so if reading
                    // fails midway the text read so far is still returned.
                    return sb.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            // The client is created per call, so its connection manager is shut down on every exit
            // path, including the early returns above.
            httpclient.getConnectionManager().shutdown();
        }
        return "";
    }

    /**
     * Sends one URL-encoded form field whose name is imagename and whose value is the image
     * string, with the same auth, cookie and reply handling as putToWebService.
     */
    public static String putImageToWebService(Activity activity, String queryTarget, String imagename, String image) {
        HttpPut put = new HttpPut(queryTarget);
        DefaultHttpClient httpclient = new DefaultHttpClient();

        if (useBasicAuth) {
            CredentialsProvider credProvider = new BasicCredentialsProvider();
            credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                    new UsernamePasswordCredentials("API_USER", "API_PASSWORD"));
            httpclient.setCredentialsProvider(credProvider);
        }
        EasyCookieStore cs = new EasyCookieStore(activity);
        cs.cookieFromFile("auth_token");
        httpclient.setCookieStore(cs);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair(imagename, image));
        try {
            // If the encoding is unsupported, the entity is never set and the PUT is still sent,
            // without a body.
            put.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        try {
            HttpResponse response = httpclient.execute(put);
            StatusLine status = response.getStatusLine();

            // An error status gives "", as in putToWebService.
            if (status.getStatusCode() >= 400) {
                return "";
            }
            InputStream is = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                    return sb.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return "";
    }

    /**
     * Issues a DELETE without a body, with the same optional Basic auth, saved auth_token cookie
     * and reply handling as the PUT helpers.
     */
    public static String deleteToWebService(Activity activity, String queryTarget) {
        HttpDelete delete = new HttpDelete(queryTarget);
        DefaultHttpClient httpclient = new DefaultHttpClient();
        if (useBasicAuth) {
            CredentialsProvider credProvider = new BasicCredentialsProvider();
            credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                    new UsernamePasswordCredentials("API_USER", "API_PASSWORD"));
            httpclient.setCredentialsProvider(credProvider);
        }
        EasyCookieStore cs = new EasyCookieStore(activity);
        cs.cookieFromFile("auth_token");
        httpclient.setCookieStore(cs);

        try {
            HttpResponse response = httpclient.execute(delete);
            StatusLine status = response.getStatusLine();

            // An error status gives "".
            if (status.getStatusCode() >= 400) {
                return "";
            }
            InputStream is = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                    return sb.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return "";
    }

    /**
     * Issues a GET and returns the reply text, or "" on an error status or failure. NetworkGetTask
     * uses it from a background thread.
     */
    public static String getFromWebService(Activity activity, String queryTarget) {
        HttpGet op = new HttpGet(queryTarget);
        DefaultHttpClient httpclient = new DefaultHttpClient();

        // Unlike the other request helpers, this header is set on every GET whatever useBasicAuth
        // holds, and it is sent up front rather than after a challenge.
        String basicAuth =
                "Basic " + Base64.encodeToString(basicCredentials.getBytes(), Base64.NO_WRAP);
        op.setHeader("Authorization", basicAuth);
        EasyCookieStore cs = new EasyCookieStore(activity);
        cs.cookieFromFile("auth_token");
        httpclient.setCookieStore(cs);

        try {
            HttpResponse response = httpclient.execute(op);
            StatusLine status = response.getStatusLine();

            // An error status gives "", which NetworkGetTask passes on to its listener unchanged.
            if (status.getStatusCode() >= 400) {
                return "";
            }
            InputStream is = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                    return sb.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return "";
    }

    /**
     * Returns -1 when "error" is present and non-empty, and 0 otherwise. {"error":"x"} gives -1,
     * while {"error":""} and {} both give 0, because a missing key throws and lands in the catch.
     */
    public static long checkValidity(JSONObject j) {
        long toreturn = 0;
        try {
            if (!j.getString("error").equals("")) {
                toreturn = -1;
            }
        } catch (JSONException e) {
            toreturn = 0;
        }
        return (toreturn);
    }

    /**
     * Writes data with the platform's default charset into a private app file. MODE_PRIVATE
     * replaces any earlier content, and a file that cannot be opened is silently ignored.
     */
    public static void saveData(Activity act, String filename, String data) {
        try {
            FileOutputStream fOut = act.openFileOutput(filename,
                    Context.MODE_PRIVATE);

            try {
                fOut.write(data.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
        }
    }

    public static void deleteData(Activity act, String filename) {
        // Removes the private file, after which getData returns null for that name.
        act.deleteFile(filename);
    }

    /**
     * Reads a whole private file back as a string with the default charset. It returns null when
     * the file does not exist or a read fails.
     */
    public static String getData(Activity act, String filename) {
        String val = null;
        try {
            FileInputStream fIn = act.openFileInput(filename);
            ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            try {
                n = fIn.read(buffer);
                // Full 1024-byte reads are appended whole, and shorter reads are trimmed to n
                // bytes first. A 2500-byte file is read as 1024 + 1024 + 452. The bytes are
                // decoded once, at the end, with the default charset.
                while ((n) != -1) {
                    if (n == buffer.length)
                        fileContent.write(buffer);
                    else {
                        byte[] smallbuff = new byte[n];
                        System.arraycopy(buffer, 0, smallbuff, 0, n);
                        fileContent.write(smallbuff);
                    }
                    n = fIn.read(buffer);
                }
                val = fileContent.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
        }
        return val;
    }

    public static boolean setCookie(Activity act, String target, String domain, String field,
                             String value) {

        // The sync manager must exist before getInstance is called below, so it is created first.
        CookieSyncManager.createInstance(act);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // The cookie carries a fixed far-future expiry, so it outlives the session until
        // deleteCookie overwrites it.
        cookieManager.setCookie(target,
                String.format("%s=%s; Domain=%s; Expires=Wed, 18 May 2033 03:33:20 GMT", field, value, domain));
        CookieSyncManager.getInstance().sync();
        try {
            // Blocks the calling thread for half a second after the sync request, so this is not
            // meant for tight loops. The method then always returns true.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns every cookie the WebView store holds for the given URL as a name-to-value map, empty
     * when there are none.
     */
    public static Map<String, String> getCookies(Activity act, String domain) {
        Map<String, String> reply = new HashMap<String, String>();
        CookieSyncManager.createInstance(act);
        CookieManager cookieManager = CookieManager.getInstance();
        String cookielist = cookieManager.getCookie(domain);
        if (cookielist != null) {
            // Pairs are split on ";" and then on "=", and only pieces giving exactly two parts are
            // kept. A value containing "=" or a piece without one is dropped. For "a=1; b=2" the
            // keys are "a" and "b", without the space after the separator.
            String[] pairs = Pattern.compile(";").split(cookielist);
            for (int i = 0; i < pairs.length; i++) {
                String[] key_val = Pattern.compile("=").split(pairs[i]);
                if (key_val.length == 2)
                    reply.put(key_val[0].trim(), key_val[1]);
            }
        }
        return (reply);
    }

    /**
     * Returns null when the field is not among the parsed cookies, including when its value held
     * "=" and was dropped by getCookies.
     */
    public static String getCookie(Activity act, String domain, String field) {
        Map<String, String> cookies = getCookies(act, domain);
        return cookies.get(field);
    }

    public static void deleteCookie(Activity act, String target, String domain, String field) {
        // Unlike setCookie, this syncs without sleeping afterwards.
        CookieSyncManager.createInstance(act);
        CookieManager cookieManager = CookieManager.getInstance();
        // Overwrites the cookie with an empty value for the given field and domain, already
        // expired, so it is dropped.
        cookieManager.setCookie(target, String.format("%s=%s; Domain=%s; Expires=Thu, 01 Jan 1970 00:00:00 GMT", field, "", domain));
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Shows the shared progress dialog with a custom layout and queues one random tip. Any
     * exception, for example from a finishing activity, is swallowed, leaving no dialog.
     */
    public static void loadingStart(Activity a) {
        try {
            loadingDialog = new ProgressDialog(a);
            loadingDialog.setMessage(a.getString(R.string.envoi_serveur));
            loadingDialog.show();
            // The custom layout replaces the dialog's content after show, so the message set above
            // is not shown; the layout's own TextView gets the text below.
            loadingDialog.setContentView(R.layout.dialog_motivational_progress);
            mUpdateTimeTask = new Runnable() {
                public void run() {
                    Random r = new Random();
                    // nextInt(length) gives an index from 0 to length - 1, so any tip in the array
                    // can be picked.
                    int tipIndex = r.nextInt(motivationals.length);
                    // The dialog may already be closed when the task runs, so the text is set only
                    // while it is still showing.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        ((TextView) loadingDialog.findViewById(R.id.message2))
                                .setText("Conseil du jour : " + motivationals[tipIndex]);
                    }
                }
            };
            mHandler.removeCallbacks(mUpdateTimeTask);
            // The tip is posted once, 50 ms later, after the layout is in place; it is not
            // repeated.
            mHandler.postDelayed(mUpdateTimeTask, 50);
            ((TextView) loadingDialog.findViewById(R.id.message)).setText(a.getString(R.string.envoi_serveur));
        } catch (Exception e) {
        }
    }

    /**
     * Closes the shared dialog and drops a still-pending tip. loadingDialog is not cleared, so a
     * later call dismisses the same dialog again.
     */
    public static void loadingDone() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                mHandler.removeCallbacks(mUpdateTimeTask);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs one GET in the background and hands the reply text to a listener on the UI thread. A
     * progress dialog with a tip is shown meanwhile unless setShowDialog(false) is called first.
     */
    public static class NetworkGetTask extends AsyncTask<String, Void, String> {

        private Activity activity;
        private AsyncGetListener callback;
        /**
         * Set to true by every constructor; it must be changed before execute, because
         * onPreExecute reads it.
         */
        boolean must_show_dialog;
        ProgressDialog dialog = null;

        public NetworkGetTask(Activity a) {
            activity = a;
            // The activity must itself implement AsyncGetListener, otherwise this cast throws
            // ClassCastException at construction.
            callback = (AsyncGetListener) a;
            must_show_dialog = true;
        }

        public NetworkGetTask(Activity a, AsyncGetListener cb) {
            activity = a;
            callback = cb;
            must_show_dialog = true;
        }

        public NetworkGetTask(Activity a, FoodListAdapter cb) {
            activity = a;
            // This assignment compiles only because FoodListAdapter is an AsyncGetListener.
            callback = cb;
            must_show_dialog = true;
        }

        public void setShowDialog(boolean b) {
            must_show_dialog = b;
        }

        /**
         * Lets a caller close the dialog early; a task whose dialog was never created does
         * nothing.
         */
        public void hideDialog() {
            if (dialog != null)
                dialog.dismiss();
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is made only if the flag is on and this task has no dialog showing
            // already.
            if (must_show_dialog && (dialog == null || !dialog.isShowing())) {
                try {
                    dialog = new ProgressDialog(activity);
                    dialog.show();
                    dialog.setMessage(activity.getString(R.string.reception_serveur));
                    dialog.setContentView(R.layout.dialog_motivational_progress);
                    mUpdateTimeTask = new Runnable() {
                        public void run() {
                            Random r = new Random();
                            int tipIndex = r.nextInt(motivationals.length);
                            // The flag is checked again when the tip runs, so turning it off after
                            // start stops the tip from being written.
                            if (must_show_dialog && dialog != null && dialog.isShowing()) {
                                ((TextView) dialog.findViewById(R.id.message2))
                                        .setText("Conseil du jour : " + motivationals[tipIndex]);
                            }
                        }
                    };
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    mHandler.postDelayed(mUpdateTimeTask, 50);
                    ((TextView) dialog.findViewById(R.id.message)).setText(activity.getString(R.string.reception_serveur));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        protected String doInBackground(String... urls) {
            // Only the first URL is used, and any further arguments are ignored. The reply is ""
            // on failure or an error status.
            return APIHelper.getFromWebService(activity, urls[0]).toString();
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (must_show_dialog && dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    // This removes whatever runnable is currently stored in the shared field,
                    // which may be one set up later by loadingStart or by another task.
                    mHandler.removeCallbacks(mUpdateTimeTask);
                }
                // The callback always runs on the UI thread after the dialog is closed. Any
                // exception it throws is caught and its stack trace printed.
                callback.onTaskComplete(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the reply text of a NetworkGetTask on the UI thread, or "" when the request failed.
     */
    interface AsyncGetListener {
        public void onTaskComplete(String result);
    }
}
