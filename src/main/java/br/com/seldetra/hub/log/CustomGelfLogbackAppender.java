/*
 * Sends Logback events to Graylog through the inherited GELF appender only while a status probe
 * says the server is up. When the probe fails, it sets a flag in the shared FileAppenderManager,
 * and events stop being forwarded. start() probes once and sets the flag. append() reads the flag,
 * counts the events it forwards or holds back, and probes again after every 1000 counted events.
 * The probe tries HTTPS, then HTTP, and passes only on a 200 reply whose lines all read ALIVE.
 */
package br.com.seldetra.hub.log;

import biz.paluch.logging.gelf.logback.GelfLogbackAppender;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomGelfLogbackAppender<E> extends GelfLogbackAppender {

    public static final Logger logger = LoggerFactory.getLogger(CustomGelfLogbackAppender.class);

    /** Timeout para conexão ao graylog em milisegundos **/
    private static final int CONNECTION_TIMEOUT = 3000;

    /** verifica se graylog esta disponivel **/
    private static final String API_STATUS_GRAYLOG = "/api/system/lbstatus";

    private SSLSocketFactory trustAllSocketFactory;

    @Override
    protected void append(final ILoggingEvent event) {
        final FileAppenderManager instance = FileAppenderManager.getInstance();
        String host = null;
        // Once the counter reaches 1000, this call returns true and resets it to 0, so only one
        // event in each batch of 1000 triggers a probe.
        boolean verifyGraylogStatus = instance.verifyGraylogStatus();
        try {
            // The host setting carries a scheme before a colon, and index 1 keeps the name:
            // "tcp:graylog" gives "graylog". A host with no colon throws here, and the catch
            // treats that like a failed probe.
            host = getHost().split(":")[1];
            if (verifyGraylogStatus) {
                graylogIsAlive();
            }
        } catch (final Exception e) {
            // The failing event is not counted, so the next probe comes after another 1000 counted
            // events.
            logger.error("Servi\u00E7o do Graylog est\u00E1 indisponivel. N\u00E3o foi poss\u00EDvel acessar o host: {}", host, e);
            instance.saveInFile(true);
            return;
        }
        

        // Between probes, while the flag is set, the event is counted but never passed to
        // super.append.
        if (!verifyGraylogStatus && instance.saveInFile()) {
            instance.saveInFile(true);
            instance.countEvent();
            return;
        }
        
        // Reached after a successful probe or while the flag is already clear. Counting here too
        // means a healthy server is still re-probed every 1000 events.
        instance.saveInFile(false);
        logger.trace("Logando evento no host {} ...", host);
        instance.countEvent();
        super.append(event);
    }

    @Override
    public void start() {
        final FileAppenderManager instance = FileAppenderManager.getInstance();

        final String host = getHost();
        final Integer port = getPort();
        final String facility = getFacility();
        // A missing host, port or facility, or a port of 0, returns without calling super.start(),
        // so the appender never starts.
        if ((host == null || port == null || port == 0 || facility == null)) {
            logger.trace(
                    "Servi\u00E7o do Graylog n\u00E3o ser\u00E1 iniciado. Verificar se par\u00E2metros foram definidos: \nHost: {}\nPort: {}\nfacility: {}",
                    host, port, facility);
            return;
        }

        try {
            graylogIsAlive();
        } catch (final Exception e) {
            logger.error("Servi\u00E7o do Graylog n\u00E3o ser\u00E1 iniciado. Erro ao acessar o host: {}", host, e);
            // A failed probe still starts the appender, but with the flag set, events are held
            // back until a later probe in append succeeds.
            instance.saveInFile(true);
            super.start();
            return;
        }

        instance.saveInFile(false);
        super.start();
    }

    private void graylogIsAlive() throws Exception {
        ignoreCertificateVerification();
        String apiStatus = "https://" + getHost().split(":")[1] + API_STATUS_GRAYLOG;
        URL url = new URL(apiStatus);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        ((HttpsURLConnection) conn).setSSLSocketFactory(trustAllSocketFactory);
        // Each request may take up to 3 s to connect and another 3 s to read.
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        conn.setReadTimeout(CONNECTION_TIMEOUT);
        BufferedReader reader = null;
        try {
            // Plain HTTP is tried only after a non-200 reply; if the HTTPS request itself throws,
            // the exception propagates without trying HTTP.
            if (conn.getResponseCode() != 200) {
                conn.disconnect();
                apiStatus = "http://" + getHost().split(":")[1] + API_STATUS_GRAYLOG;
                url = new URL(apiStatus);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setReadTimeout(CONNECTION_TIMEOUT);
                if (conn.getResponseCode() != 200) {
                    throw new Exception("Erro ao obter resposta do status do graylog. HTTP code retornado: " + conn.getResponseCode());
                }
            }
            reader = new BufferedReader(new InputStreamReader((conn.getInputStream())));

            String output;
            // Every line must equal ALIVE, ignoring case, and an empty body passes.
            while ((output = reader.readLine()) != null) {
                logger.debug("Verifica\u00E7\u00E3o do status do graylog: " + output);
                if (!output.equalsIgnoreCase("ALIVE")) {
                    throw new Exception("Status do graylog n\u00E3o est\u00E1 definido como ALIVE. Status encontrado: " + output);
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            conn.disconnect();
        }
    }

    private void ignoreCertificateVerification() throws NoSuchAlgorithmException, KeyManagementException {
        // Create a trust manager that does not validate certificate chains
        final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        } };

        // Install the all-trusting trust manager
        final SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, new SecureRandom());
        trustAllSocketFactory = sc.getSocketFactory();
    }

}
