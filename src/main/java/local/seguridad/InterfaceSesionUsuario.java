package local.seguridad;

import java.math.BigDecimal;

/**
 * Sesi&oacute;n del usuario: la entidad gestora es el buz&oacute;n que env&iacute;a y recibe.
 */
public interface InterfaceSesionUsuario {
    BigDecimal getIdEntidadGestora();
}
