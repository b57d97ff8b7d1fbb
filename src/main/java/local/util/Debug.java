package local.util;

import org.apache.log4j.Logger;

/**
 * Trazas de depuraci&oacute;n y de error sobre log4j.
 */
public class Debug {
    private static Logger log = Logger.getLogger(Debug.class);

    public static boolean isMensajeEnabled() {
        return log.isDebugEnabled();
    }

    /**
     * Escribe las partes seguidas; un primer argumento que no es texto es el origen y se escribe
     * por el nombre de su clase.
     */
    public static void mensaje(Object... partes) {
        StringBuilder texto = new StringBuilder();
        for (int i = 0; i < partes.length; i++) {
            if (i == 0 && partes.length > 1 && !(partes[0] instanceof String))
                texto.append(partes[0].getClass().getName()).append(" | ");
            else
                texto.append(partes[i]);
        }
        log.debug(texto);
    }

    public static void error(Throwable e) {
        log.error(e.getMessage(), e);
    }

    public static void error(Object origen, Throwable e) {
        log.error(origen.getClass().getName() + " | " + e.getMessage(), e);
    }
}
