package net.obj;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mensaje manual a enviar: tipo y lista de destinatarios (ids de entidad), asunto, texto y
 * ficheros adjuntos (nombre y contenido).
 */
public class InfoMensaje {
    private String tipoDestinatarios;
    private ArrayList<Object> destinatarios = new ArrayList<Object>();
    private String asunto;
    private String texto;
    private HashMap<String, byte[]> adjuntos = new HashMap<String, byte[]>();

    public String getTipoDestinatarios() { return tipoDestinatarios; }

    public ArrayList<Object> getDestinatarios() { return destinatarios; }

    public String getAsunto() { return asunto; }

    public String getTexto() { return texto; }

    public HashMap<String, byte[]> getAdjuntos() { return adjuntos; }
}
