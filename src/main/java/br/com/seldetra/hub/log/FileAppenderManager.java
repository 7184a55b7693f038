package br.com.seldetra.hub.log;

public class FileAppenderManager {

    /** Quantidade de eventos para salvar no arquivo antes de tentar enviar novamente ao graylog**/
    private static final int TOTAL_EVENTS_BEFORE_CHECK = 1000;
    private static FileAppenderManager instance;
    private int currentEvents;
    private boolean saveInFile;

    static FileAppenderManager getInstance() {
        if (instance == null) {
            instance = new FileAppenderManager();
            instance.saveInFile(true);
        }
        return instance;
    }

    void saveInFile(final boolean status) {
        saveInFile = status;
    }

    boolean saveInFile() {
        return saveInFile;
    }
    
    /**
     * A cada 1000 eventos do {@link ch.qos.logback.classic.spi.ILoggingEvent} tenta enviar dados ao graylog.
     * Se estiver indisponível, salva em arquivo. 
     * @return verdadeiro se 1000 eventos foram contabilizados.
     */
    boolean verifyGraylogStatus() {
        if (currentEvents >= TOTAL_EVENTS_BEFORE_CHECK) {
            currentEvents = 0;
            return true;
        }
        return false;
    }
    
    void countEvent() {
        currentEvents++;
    }
}
