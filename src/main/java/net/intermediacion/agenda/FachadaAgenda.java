package net.intermediacion.agenda;

import java.math.BigDecimal;
import java.util.HashMap;

import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;

import net.intermediacion.agenda.EJBAgenda.EJBAgenda;

/**
 * Tareas de la agenda fuera de una petici&oacute;n de usuario.
 */
public class FachadaAgenda {
    InterfaceSesionUsuario isu;

    public FachadaAgenda(InterfaceSesionUsuario isu) {
        this.isu = isu;
    }

    /**
     * Borra uno a uno los mensajes autom&aacute;ticos caducados.
     * @return HashMap con TOTAL (mensajes tratados) y KO (los que no se pudieron borrar), como texto.
     */
    public HashMap borrarMensajesAutomaticosCaducados() throws Exception {
        EJBAgenda entidad = FactoriaAgenda.getAgendaEntidad();
        int total = 0;
        int ko = 0;
        try {
            for (Object iden : entidad.getMensajesAutomaticosCaducados()) {
                total++;
                try {
                    entidad.borrarMensajeAutomatico((BigDecimal) iden);
                } catch (Exception e) {
                    Debug.error(this, e);
                    ko++;
                }
            }
        } finally {
            entidad.remove();
        }
        HashMap ret = new HashMap();
        ret.put("TOTAL", Integer.toString(total));
        ret.put("KO", Integer.toString(ko));
        return ret;
    }
}
