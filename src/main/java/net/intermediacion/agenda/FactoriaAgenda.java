package net.intermediacion.agenda;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.intermediacion.agenda.EJBAgenda.EJBAgenda;
import net.intermediacion.agenda.EJBAgenda.EJBAgendaBean;

/**
 * Crea la agenda sobre una conexi&oacute;n a la base de datos. La URL es la propiedad del sistema
 * agenda.url (por defecto una base de datos H2 en fichero, ./agenda); el esquema agenda.sql se
 * ejecuta cuando faltan las tablas.
 */
public class FactoriaAgenda {
    public static EJBAgenda getAgendaEntidad() throws SQLException {
        return new EJBAgendaBean(getConexion());
    }

    public static Connection getConexion() throws SQLException {
        Connection con = DriverManager.getConnection(System.getProperty("agenda.url", "jdbc:h2:./agenda"), "sa", "");
        try (ResultSet rs = con.getMetaData().getTables(null, null, "SEG_MENS", null)) {
            if (!rs.next())
                con.createStatement().execute("RUNSCRIPT FROM 'classpath:/agenda.sql'");
        }
        return con;
    }
}
