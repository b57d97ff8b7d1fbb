/*
 * Carries one process request or response: routing strings (module, key, process, action), a
 * positional list of data items, and two lists of message codes, one for errors and one for
 * information. The session is held in a transient field, so serialization skips it.
 */
package net.obj;

import java.util.ArrayList;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;

/**
 * Petici&oacute;n o respuesta de un proceso: m&oacute;dulo, clave, proceso, acci&oacute;n, datos y c&oacute;digos de mensaje.
 */
public class InfoProceso implements InterfaceInfoProceso {
    private transient InterfaceSesionUsuario isu;
    private String modulo;
    private String clave;
    private String proceso;
    private String accion;
    /**
     * Kept in insertion order, so the first addDatos call is read back with getDatos(0); an index
     * past the end throws IndexOutOfBoundsException.
     */
    private ArrayList<Object> datos = new ArrayList<Object>();
    private MapaMensajes mapaMsgErrores = new MapaMensajes();
    private MapaMensajes mapaMsgInformativos = new MapaMensajes();

    public InfoProceso(InterfaceSesionUsuario isu) {
        this.isu = isu;
    }

    public String getModulo() { return modulo; }

    public void setModulo(String modulo) { this.modulo = modulo; }

    public String getClave() { return clave; }

    public void setClave(String clave) { this.clave = clave; }

    public String getProceso() { return proceso; }

    public void setProceso(String proceso) { this.proceso = proceso; }

    public String getAccion() { return accion; }

    public void setAccion(String accion) { this.accion = accion; }

    public Object getDatos(int indice) { return datos.get(indice); }

    public void addDatos(Object dato) { datos.add(dato); }

    /**
     * Returns the field itself, so callers add codes straight to the response's list.
     */
    public MapaMensajes getMapaMsgErrores() { return mapaMsgErrores; }

    public MapaMensajes getMapaMsgInformativos() { return mapaMsgInformativos; }
}
