package net.intermediacion.clases.fecha;

/**
 * Fecha ilegible o incoherente.
 */
public class FechaException extends Exception {
    public FechaException(String mensaje) {
        super(mensaje);
    }
}
