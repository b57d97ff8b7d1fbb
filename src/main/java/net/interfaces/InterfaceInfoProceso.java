package net.interfaces;

import net.obj.MapaMensajes;

/**
 * Informaci&oacute;n de un proceso: la petici&oacute;n que llega a los componentes y la respuesta que devuelven.
 */
public interface InterfaceInfoProceso {
    String getModulo();

    String getClave();

    String getProceso();

    String getAccion();

    Object getDatos(int indice);

    void addDatos(Object dato);

    MapaMensajes getMapaMsgErrores();

    MapaMensajes getMapaMsgInformativos();
}
