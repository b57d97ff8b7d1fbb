package net.intermediacion.agenda.util;

/**
 * Error de la agenda por datos no v&aacute;lidos, p.e. un mensaje sin destinatarios.
 */
public class EJBAgendaException extends Exception {
    public EJBAgendaException(String mensaje) {
        super(mensaje);
    }
}
