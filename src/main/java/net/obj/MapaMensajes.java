package net.obj;

import java.util.ArrayList;

/**
 * C&oacute;digos de mensaje (errores o informativos) de la respuesta de un proceso.
 */
public class MapaMensajes extends ArrayList<String> {
    public void addError(String codigo) {
        add(codigo);
    }
}
