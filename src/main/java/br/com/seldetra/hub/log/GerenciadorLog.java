/*
 * Sets the LOG_FILE system property to a log file path named after the service.
 */
package br.com.seldetra.hub.log;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;

public class GerenciadorLog {
    public static final String PATH_SEPARATOR = File.separator;

    private static final String PATH_UNIX = PATH_SEPARATOR + "opt" + PATH_SEPARATOR + "bry" + PATH_SEPARATOR
            + "logs" + PATH_SEPARATOR;
    private static String os = System.getProperty("os.name").toLowerCase();
    private static String logName = "Microsservico";
    private static String extensao = ".log";
    @Value("${logging.path}")
    private String path;

    /**
     * Overwrites the shared static name, then joins path, separator, servico and ".log". For
     * example, on Unix, path "/var/log" and servico "assinador" give "/var/log/assinador.log".
     * path is set only when Spring injects logging.path.
     */
    public void inicializarConfiguracoes(String servico) {
    	logName = servico;
    	String logName = this.logName + extensao;
        System.setProperty("LOG_FILE", this.path + PATH_SEPARATOR + logName);

    }

}
