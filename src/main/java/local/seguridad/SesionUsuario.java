/*
 * Holds the session's managing-entity id, fixed at construction, which the agenda reads as sender
 * and recipient mailbox; agendaActiva is only written through its setter.
 */
package local.seguridad;

import java.math.BigDecimal;

/**
 * Sesi&oacute;n del usuario autentificado.
 */
public class SesionUsuario implements InterfaceSesionUsuario {
    private BigDecimal idEntidadGestora;
    private boolean agendaActiva;

    public SesionUsuario(BigDecimal idEntidadGestora) {
        this.idEntidadGestora = idEntidadGestora;
    }

    public BigDecimal getIdEntidadGestora() { return idEntidadGestora; }

    public void setAgendaActiva(boolean agendaActiva) { this.agendaActiva = agendaActiva; }
}
