package local.datos;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.intermediacion.agenda.FactoriaAgenda;

/**
 * Consultas de entidades gestoras.
 */
public class Entidades {
    /** Id de la entidad gestora con ese c&oacute;digo, o null si no hay ninguna. */
    public BigDecimal obtenerIdEntidadGestora(String codigo) throws SQLException {
        try (Connection con = FactoriaAgenda.getConexion();
             PreparedStatement ps = con.prepareStatement("SELECT ETG_IDE FROM SEG_ENTI_GEST WHERE ETG_COD = ?")) {
            ps.setString(1, codigo);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getBigDecimal(1) : null;
            }
        }
    }
}
