/*
 * Implements the agenda on one JDBC connection received by the constructor, with every public
 * method running plain SQL through a few private helpers. prepara binds positional values, ejecuta
 * returns update counts, and consulta appends filter conditions and maps each row to a HashMap
 * keyed CAM_AGE_ plus column. New records take their id from the SEQ_AGENDA sequence through
 * nuevoId before the header insert. Ownership is mostly enforced as an extra ETG_IDE or
 * SMS_ETG_ORI condition, so touching another entity's row silently affects zero rows. The
 * connection stays open across calls until remove() closes it.
 */
package net.intermediacion.agenda.EJBAgenda;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;

import net.intermediacion.agenda.util.EJBAgendaException;
import net.obj.InfoMensaje;

/**
 * Agenda de mensajes sobre JDBC. La crea FactoriaAgenda con una conexi&oacute;n, y remove() la cierra.
 */
public class EJBAgendaBean implements EJBAgenda {
    /**
     * Callers append further AND conditions, and both callers bind the session entity, so the
     * first bound value is always that entity.
     */
    private static final String MENSAJES_RECIBIDOS = "SELECT * FROM AGE_MENS_REC WHERE ETG_IDE = ?";
    /**
     * WHERE 1 = 1 lets callers and consulta append any number of " AND ..." conditions without
     * checking whether one already exists.
     */
    private static final String ENTIDADES = "SELECT * FROM SEG_ENTI_GEST WHERE 1 = 1";

    /**
     * Opened by the caller and closed only by remove(); every instance statement is prepared on
     * it.
     */
    private Connection con;

    public EJBAgendaBean(Connection con) {
        this.con = con;
    }

    // ---------------------------------------------------------------- mensajes manuales

    public BigDecimal enviarMensaje(InfoMensaje im, InterfaceSesionUsuario isu) throws SQLException, EJBAgendaException {
        List destinatarios = im.getDestinatarios();
        // An empty list with type '00' expands to every row of SEG_ENTI_GEST; with any other type
        // the empty list reaches envia, which rejects it.
        if (destinatarios.isEmpty() && "00".equals(im.getTipoDestinatarios()))
            destinatarios = ids(ENTIDADES);
        return envia(im, destinatarios, isu);
    }

    public BigDecimal enviarMensajeTutor(InfoMensaje im, InterfaceSesionUsuario isu) throws SQLException, EJBAgendaException {
        List destinatarios = im.getDestinatarios();
        // Unlike enviarMensaje, the fallback ignores the message type: an empty list always
        // becomes the entities with ETG_TIP '06', the same set getTutores starts from.
        if (destinatarios.isEmpty())
            destinatarios = ids(ENTIDADES + " AND ETG_TIP = '06'");
        return envia(im, destinatarios, isu);
    }

    private BigDecimal envia(InfoMensaje im, List destinatarios, InterfaceSesionUsuario isu) throws SQLException, EJBAgendaException {
        // Checked before nuevoId, so a rejected message consumes no sequence value and writes no
        // row.
        if (destinatarios.isEmpty())
            throw new EJBAgendaException("mensaje sin destinatarios");
        // One id keys the header and every detail row; e.g. two recipients and one attachment give
        // one SEG_MENS, two SEG_MENS_DEST and one SEG_MENS_FICH row sharing SMS_IDE.
        BigDecimal iden = nuevoId();
        // The sender is the session entity, not a field of the message.
        ejecuta("INSERT INTO SEG_MENS (SMS_IDE, SMS_ETG_ORI, SMS_TIP_DES, SMS_ASU, SMS_TXT) VALUES (?, ?, ?, ?, ?)",
                iden, isu.getIdEntidadGestora(), im.getTipoDestinatarios(), im.getAsunto(), im.getTexto());
        // A duplicated id in the list produces a duplicated insert; whether that fails depends on
        // the table's keys.
        for (Object destinatario : destinatarios)
            ejecuta("INSERT INTO SEG_MENS_DEST (SMS_IDE, ETG_IDE) VALUES (?, ?)", iden, destinatario);
        // The attachment name is the map key, so one message cannot carry two attachments with the
        // same name.
        for (Map.Entry<String, byte[]> adjunto : im.getAdjuntos().entrySet())
            ejecuta("INSERT INTO SEG_MENS_FICH (SMS_IDE, FIC_NOM, FIC_CON) VALUES (?, ?, ?)", iden, adjunto.getKey(), adjunto.getValue());
        return iden;
    }

    public ArrayList getMensajesManuales(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException {
        // Manual messages are the received ones without a predefined-message id.
        return consulta(MENSAJES_RECIBIDOS + " AND SMP_IDE IS NULL", filtro, isu.getIdEntidadGestora());
    }

    public ArrayList getMensajesManualesEnviados(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException {
        // Selects by sender only and returns SEG_MENS columns, without the recipients' read state.
        return consulta("SELECT ME.* FROM SEG_MENS ME WHERE ME.SMS_ETG_ORI = ?", filtro, isu.getIdEntidadGestora());
    }

    /**
     * The SET must precede the query, and the variable stays set on this connection for later
     * calls, including any isMevaTuto run on it.
     */
    public ArrayList getMensajesAutomaticos(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException {
        // PKG_PERS.IS_MEVA_TUTO lee la entidad de la sesion de esta variable.
        ejecuta("SET @ETG_SESION = ?", isu.getIdEntidadGestora());
        // Automatic messages are the received ones linked to a predefined message.
        return consulta(MENSAJES_RECIBIDOS + " AND SMP_IDE IS NOT NULL", filtro, isu.getIdEntidadGestora());
    }

    public ArrayList getMensajesAutomaticosTutor(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException {
        // Delegates entirely, so the tutor and regular automatic listings differ only by the
        // filter the caller passes.
        return getMensajesAutomaticos(filtro, desde, cuantos, isu);
    }

    public void mensajeLeido(BigDecimal iden, InterfaceSesionUsuario isu) throws SQLException {
        // Read state lives on the recipient row; for a message the session did not receive, the
        // update matches nothing and raises no error.
        ejecuta("UPDATE SEG_MENS_DEST SET SMS_EST_LEC = 'S', SMS_FEC_LEC = CURRENT_TIMESTAMP WHERE SMS_IDE = ? AND ETG_IDE = ?", iden, isu.getIdEntidadGestora());
    }

    public void mensajeTratado(BigDecimal iden, InterfaceSesionUsuario isu) throws SQLException {
        // Same per-recipient pattern as mensajeLeido, recording handling instead of reading.
        ejecuta("UPDATE SEG_MENS_DEST SET SMS_TRA_ENV = 'S', SMS_FEC_TRA = CURRENT_TIMESTAMP WHERE SMS_IDE = ? AND ETG_IDE = ?", iden, isu.getIdEntidadGestora());
    }

    public BigDecimal borrarMensajeRecibido(BigDecimal iden, InterfaceSesionUsuario isu) throws SQLException {
        // Soft delete: only this recipient's row gets a deletion timestamp, and the message and
        // other recipients' rows remain.
        ejecuta("UPDATE SEG_MENS_DEST SET SMS_FEC_BOR_REC = CURRENT_TIMESTAMP WHERE SMS_IDE = ? AND ETG_IDE = ?", iden, isu.getIdEntidadGestora());
        // The id is returned even when no row matched.
        return iden;
    }

    public BigDecimal borrarMensajeEnviado(BigDecimal iden, InterfaceSesionUsuario isu) throws SQLException {
        // Soft delete on the header, limited to messages the session sent; the recipients' rows
        // are left as they are.
        ejecuta("UPDATE SEG_MENS SET SMS_FEC_BOR = CURRENT_TIMESTAMP WHERE SMS_IDE = ? AND SMS_ETG_ORI = ?", iden, isu.getIdEntidadGestora());
        return iden;
    }

    public byte[] getFicheroAdjunto(BigDecimal iden, String nombre, InterfaceSesionUsuario isu) throws SQLException, EJBAgendaException {
        // The four values bind in order to message id, file name and the session entity twice, so
        // a row comes back only for the sender or a recipient.
        ArrayList filas = consulta("SELECT F.FIC_CON FROM SEG_MENS_FICH F JOIN SEG_MENS M ON M.SMS_IDE = F.SMS_IDE WHERE F.SMS_IDE = ? AND F.FIC_NOM = ?"
                + " AND (M.SMS_ETG_ORI = ? OR EXISTS (SELECT 1 FROM SEG_MENS_DEST D WHERE D.SMS_IDE = M.SMS_IDE AND D.ETG_IDE = ?))",
                new HashMap(), iden, nombre, isu.getIdEntidadGestora(), isu.getIdEntidadGestora());
        // A missing file and a message the session cannot see end in the same exception.
        if (filas.isEmpty())
            throw new EJBAgendaException("no existe el fichero " + nombre + " del mensaje " + iden);
        // Key built by consulta from the FIC_CON label; if several rows match, the first is used.
        return (byte[]) ((HashMap) filas.get(0)).get("CAM_AGE_FIC_CON");
    }

    // ---------------------------------------------------------------- entidades

    public HashMap getDestinatarios(String tipo, String subtipo, InterfaceSesionUsuario isu) throws SQLException {
        // Keys are entity ids as text (toString), values the names.
        HashMap destinatarios = new HashMap();
        // The type is a bound value, and the filter is empty.
        for (Object o : consulta(ENTIDADES + " AND ETG_TIP = ?", new HashMap(), tipo)) {
            HashMap fila = (HashMap) o;
            destinatarios.put(fila.get("CAM_AGE_ETG_IDE").toString(), fila.get("CAM_AGE_ETG_NOM"));
        }
        // An empty result yields null rather than an empty map, so callers must check for null.
        return destinatarios.isEmpty() ? null : destinatarios;
    }

    public ArrayList getTutores(HashMap filtro, InterfaceSesionUsuario isu) throws SQLException {
        // Fixed type '06' first, then the caller's filter conditions.
        return consulta(ENTIDADES + " AND ETG_TIP = '06'", filtro);
    }

    public ArrayList getEntidadesTipoSubtipo(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException {
        // Driven wholly by the filter; with no entries it returns every entity.
        return consulta(ENTIDADES, filtro);
    }

    // ---------------------------------------------------------------- listas de distribucion

    public ArrayList getListasDistribucion(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException {
        // Each list row gets its member ids under the key SEG_MENS_LIST_DIST_DETA, with one extra
        // query per row, e.g. three lists cost four queries.
        return agregaDetalle(consulta("SELECT * FROM SEG_MENS_LIST_DIST WHERE 1 = 1", filtro), "CAM_AGE_LIS_IDE",
                "SEG_MENS_LIST_DIST_DETA", "SELECT ETG_IDE FROM SEG_MENS_LIST_DIST_DETA WHERE LIS_IDE = ?");
    }

    public BigDecimal altaListaDistribucion(String descripcion, ArrayList componentes, InterfaceSesionUsuario isu) throws SQLException {
        BigDecimal iden = nuevoId();
        // Stores the session entity as owner, which the later update and delete check.
        ejecuta("INSERT INTO SEG_MENS_LIST_DIST (LIS_IDE, LIS_DES, ETG_IDE) VALUES (?, ?, ?)", iden, descripcion, isu.getIdEntidadGestora());
        insertaDetalle("INSERT INTO SEG_MENS_LIST_DIST_DETA (LIS_IDE, ETG_IDE) VALUES (?, ?)", iden, componentes);
        return iden;
    }

    public void modListaDistribucion(BigDecimal iden, String descripcion, ArrayList componentes, InterfaceSesionUsuario isu) throws SQLException {
        // Members are replaced only when the description update matched a list the session owns;
        // an unknown or foreign id leaves everything untouched.
        if (ejecuta("UPDATE SEG_MENS_LIST_DIST SET LIS_DES = ? WHERE LIS_IDE = ? AND ETG_IDE = ?", descripcion, iden, isu.getIdEntidadGestora()) > 0) {
            // Delete then insert replaces the whole member set; a null componentes leaves the list
            // with no members, because insertaDetalle skips null.
            ejecuta("DELETE FROM SEG_MENS_LIST_DIST_DETA WHERE LIS_IDE = ?", iden);
            insertaDetalle("INSERT INTO SEG_MENS_LIST_DIST_DETA (LIS_IDE, ETG_IDE) VALUES (?, ?)", iden, componentes);
        }
    }

    public void borrarListaDistribucion(BigDecimal iden, InterfaceSesionUsuario isu) throws SQLException {
        // The owner condition makes deleting another entity's list a no-op.
        ejecuta("DELETE FROM SEG_MENS_LIST_DIST WHERE LIS_IDE = ? AND ETG_IDE = ?", iden, isu.getIdEntidadGestora());
    }

    // ---------------------------------------------------------------- mensajes predefinidos

    public ArrayList getMensajesPredefinidos(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException {
        // Listed with no owner condition, so every session sees the same rows.
        return consulta("SELECT * FROM SEG_MENS_PRED WHERE 1 = 1", filtro);
    }

    public BigDecimal altaMensajePredefinido(String descripcion, String area, BigDecimal procesoOrigen, BigDecimal procesoEnlace, String asunto, String texto,
            boolean activaEnvio, boolean borradoManual, BigDecimal diasCaducidad, InterfaceSesionUsuario isu) throws SQLException {
        BigDecimal iden = nuevoId();
        // The flags are stored as the text 'true' or 'false' through String.valueOf, and the id is
        // bound last, matching SMP_IDE's position in the column list.
        ejecuta("INSERT INTO SEG_MENS_PRED (SMP_DES, SMP_ARE, SMP_PRO_ORI, SMP_PRO_ENL, SMP_ASU, SMP_TXT_PRE, SMP_ACT_ENV_SMS, SMP_BOR_MAN, SMP_DIA_CAD, SMP_IDE)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", descripcion, area, procesoOrigen, procesoEnlace, asunto, texto,
                String.valueOf(activaEnvio), String.valueOf(borradoManual), diasCaducidad, iden);
        return iden;
    }

    public BigDecimal modMensajePredefinido(BigDecimal iden, String descripcion, String area, BigDecimal procesoOrigen, BigDecimal procesoEnlace, String asunto, String texto,
            boolean activaEnvio, boolean borradoManual, BigDecimal diasCaducidad, InterfaceSesionUsuario isu) throws SQLException {
        // Same column order and flag encoding as the insert; the row is chosen by id alone.
        ejecuta("UPDATE SEG_MENS_PRED SET SMP_DES = ?, SMP_ARE = ?, SMP_PRO_ORI = ?, SMP_PRO_ENL = ?, SMP_ASU = ?, SMP_TXT_PRE = ?, SMP_ACT_ENV_SMS = ?,"
                + " SMP_BOR_MAN = ?, SMP_DIA_CAD = ? WHERE SMP_IDE = ?", descripcion, area, procesoOrigen, procesoEnlace, asunto, texto,
                String.valueOf(activaEnvio), String.valueOf(borradoManual), diasCaducidad, iden);
        // Returns the given id even when no row matched.
        return iden;
    }

    // ---------------------------------------------------------------- mensajes de inicio de conexion

    public ArrayList getMensajesInicioConexion(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException {
        // Destination ids go under CAM_AGE_SMI_DEST, fetched per row by its CAM_AGE_SMI_ID.
        return agregaDetalle(consulta("SELECT * FROM SEG_MENS_INIC_CONE WHERE 1 = 1", filtro), "CAM_AGE_SMI_ID",
                "CAM_AGE_SMI_DEST", "SELECT ETG_IDE FROM SEG_MENS_INIC_CONE_DEST WHERE SMI_ID = ?");
    }

    public BigDecimal altaMensajeInicioConexion(String texto, Date fechaInicio, Date fechaFin, String tipoDestinatarios, ArrayList destinatarios,
            InterfaceSesionUsuario isu) throws SQLException {
        BigDecimal iden = nuevoId();
        // Timestamp keeps the time of day; a null date throws NullPointerException here, after
        // nuevoId but before any insert.
        ejecuta("INSERT INTO SEG_MENS_INIC_CONE (SMI_TXT, SMI_FEC_INI, SMI_FEC_FIN, SMI_TIP, SMI_ID) VALUES (?, ?, ?, ?, ?)",
                texto, new Timestamp(fechaInicio.getTime()), new Timestamp(fechaFin.getTime()), tipoDestinatarios, iden);
        // A null destinatarios list inserts no destination rows.
        insertaDetalle("INSERT INTO SEG_MENS_INIC_CONE_DEST (SMI_ID, ETG_IDE) VALUES (?, ?)", iden, destinatarios);
        return iden;
    }

    public BigDecimal modMensajeInicioConexion(BigDecimal iden, String texto, Date fechaInicio, Date fechaFin, String tipoDestinatarios, ArrayList destinatarios,
            InterfaceSesionUsuario isu) throws SQLException {
        ejecuta("UPDATE SEG_MENS_INIC_CONE SET SMI_TXT = ?, SMI_FEC_INI = ?, SMI_FEC_FIN = ?, SMI_TIP = ? WHERE SMI_ID = ?",
                texto, new Timestamp(fechaInicio.getTime()), new Timestamp(fechaFin.getTime()), tipoDestinatarios, iden);
        // The destination set is rebuilt by delete and reinsert even when the header update
        // matched no row.
        ejecuta("DELETE FROM SEG_MENS_INIC_CONE_DEST WHERE SMI_ID = ?", iden);
        insertaDetalle("INSERT INTO SEG_MENS_INIC_CONE_DEST (SMI_ID, ETG_IDE) VALUES (?, ?)", iden, destinatarios);
        return iden;
    }

    public BigDecimal borrarMensajeInicioConexion(BigDecimal iden, InterfaceSesionUsuario isu) throws SQLException {
        ejecuta("DELETE FROM SEG_MENS_INIC_CONE WHERE SMI_ID = ?", iden);
        return iden;
    }

    // ---------------------------------------------------------------- ficheros informativos

    public ArrayList getFicherosInformativos(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException {
        return consulta("SELECT * FROM SEG_FICH_INFO WHERE 1 = 1", filtro);
    }

    public BigDecimal altaFicheroInformativo(String nombre, String descripcion, byte[] contenido, InterfaceSesionUsuario isu) throws SQLException {
        BigDecimal iden = nuevoId();
        // The content is bound as a byte array through setObject.
        ejecuta("INSERT INTO SEG_FICH_INFO (FI_NOM, FI_DES, FI_CON, FI_IDE) VALUES (?, ?, ?, ?)", nombre, descripcion, contenido, iden);
        return iden;
    }

    public BigDecimal modFicheroInformativo(BigDecimal iden, String nombre, String descripcion, byte[] contenido, InterfaceSesionUsuario isu) throws SQLException {
        // Also stamps FI_FEC with the time of the update.
        ejecuta("UPDATE SEG_FICH_INFO SET FI_NOM = ?, FI_DES = ?, FI_CON = ?, FI_FEC = CURRENT_TIMESTAMP WHERE FI_IDE = ?", nombre, descripcion, contenido, iden);
        return iden;
    }

    public BigDecimal borrarFicheroInformativo(BigDecimal iden, InterfaceSesionUsuario isu) throws SQLException {
        ejecuta("DELETE FROM SEG_FICH_INFO WHERE FI_IDE = ?", iden);
        return iden;
    }

    // ---------------------------------------------------------------- mensajes automaticos caducados

    public ArrayList getMensajesAutomaticosCaducados() throws SQLException {
        // DATEADD adds SMP_DIA_CAD days to the send time; e.g. with 10 days, a message sent at
        // noon on day 1 is listed once the clock passes noon on day 11. Only messages joined to a
        // predefined message qualify.
        return ids("SELECT M.SMS_IDE FROM SEG_MENS M JOIN SEG_MENS_PRED P ON P.SMP_IDE = M.SMP_IDE"
                + " WHERE DATEADD(DAY, CAST(P.SMP_DIA_CAD AS INT), M.SMS_FEC_ENV) < CURRENT_TIMESTAMP");
    }

    public void borrarMensajeAutomatico(BigDecimal iden) throws SQLException {
        // The SMP_IDE condition limits the delete to automatic messages, so a manual id deletes
        // nothing.
        ejecuta("DELETE FROM SEG_MENS WHERE SMS_IDE = ? AND SMP_IDE IS NOT NULL", iden);
    }

    public void remove() throws SQLException {
        // After this every instance method fails, since all of them prepare statements on con.
        con.close();
    }

    /** PKG_PERS.IS_MEVA_TUTO(PER_COD): 'true' si la persona la tutoriza la entidad de la sesi&oacute;n (variable @ETG_SESION). */
    public static String isMevaTuto(Connection con, String perCod) throws SQLException {
        // A null indicador selects the query without the CCAA_PER_IND_CON condition.
        return isMevaTuto(con, perCod, null);
    }

    /** PKG_PERS.IS_MEVA_TUTO(PER_COD, 'S'|'N'): adem&aacute;s, la persona tiene ese indicador CCAA_PER_IND_CON. */
    public static String isMevaTuto(Connection con, String perCod, String indicador) throws SQLException {
        // @ETG_SESION must already be set on this connection, as getMensajesAutomaticos does; an
        // unset variable is NULL, so no row matches.
        String sql = "SELECT 1 FROM API_PERS_COLE_PROT_TUTO_INT T LEFT JOIN API_PERS P ON P.PER_COD = T.PER_COD"
                + " WHERE T.PER_COD = ? AND T.ETG_ID_SEG_CON_ESP = @ETG_SESION";
        try (PreparedStatement ps = con.prepareStatement(indicador == null ? sql : sql + " AND P.CCAA_PER_IND_CON = ?")) {
            ps.setString(1, perCod);
            if (indicador != null)
                ps.setString(2, indicador);
            try (ResultSet rs = ps.executeQuery()) {
                // Answers the text 'true' or 'false' depending only on whether any row exists.
                return String.valueOf(rs.next());
            }
        }
    }

    // ---------------------------------------------------------------- utilidades

    /**
     * Ejecuta la consulta con sus valores, a&ntilde;adiendo cada entrada del filtro como "AND columna valor",
     * y devuelve las filas con claves CAM_AGE_ + columna. Un valor Object[] es un fragmento con "?" seguido
     * de sus par&aacute;metros.
     */
    private ArrayList consulta(String sql, HashMap filtro, Object... valores) throws SQLException {
        StringBuilder consulta = new StringBuilder(sql);
        List parametros = new ArrayList(Arrays.asList(valores));
        // Each entry appends " AND " + column + value; e.g. key CAM_AGE_ETG_TIP with value {" =
        // ?", "06"} appends " AND ETG_TIP = ?" and binds "06" after the fixed values.
        for (Iterator it = filtro.entrySet().iterator(); it.hasNext();) {
            Map.Entry entrada = (Map.Entry) it.next();
            String clave = (String) entrada.getKey();
            // With _FILTRO_ the value alone is the whole condition; a key without the prefix is
            // used as written.
            if (clave.equals("_FILTRO_"))
                clave = "";
            else if (clave.startsWith("CAM_AGE_"))
                clave = clave.substring("CAM_AGE_".length());
            Object valor = entrada.getValue();
            // Fragment parameters go after the fixed values and earlier fragments; HashMap order
            // is arbitrary, but text and parameters are added in the same pass, so they stay
            // aligned.
            if (valor instanceof Object[]) {
                Object[] fragmento = (Object[]) valor;
                valor = fragmento[0];
                parametros.addAll(Arrays.asList(fragmento).subList(1, fragmento.length));
            }
            // A value that is not an array is concatenated as text, so it must carry its own
            // operator, e.g. " IS NULL".
            consulta.append(" AND ").append(clave).append(valor);
        }
        ArrayList filas = new ArrayList();
        try (PreparedStatement ps = prepara(consulta.toString(), parametros.toArray()); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                HashMap fila = new HashMap();
                // Keys use the column label, so a SELECT alias changes the key, and a repeated
                // label overwrites the earlier column.
                for (int i = 1; i <= md.getColumnCount(); i++)
                    fila.put("CAM_AGE_" + md.getColumnLabel(i), rs.getObject(i));
                filas.add(fila);
            }
        }
        return filas;
    }

    /** Primera columna de cada fila de la consulta. */
    private ArrayList ids(String sql, Object... valores) throws SQLException {
        ArrayList ids = new ArrayList();
        // Values are kept as the driver returns them.
        try (PreparedStatement ps = prepara(sql, valores); ResultSet rs = ps.executeQuery()) {
            while (rs.next())
                ids.add(rs.getObject(1));
        }
        return ids;
    }

    /** A&ntilde;ade a cada fila, bajo la clave dada, la lista de entidades de su detalle. */
    private ArrayList agregaDetalle(ArrayList filas, String claveId, String claveDetalle, String sql) throws SQLException {
        for (Object o : filas) {
            HashMap fila = (HashMap) o;
            // Runs one query per row, after the outer result set is already closed.
            fila.put(claveDetalle, ids(sql, fila.get(claveId)));
        }
        return filas;
    }

    private void insertaDetalle(String sql, BigDecimal iden, List entidades) throws SQLException {
        // A null or empty list writes no detail rows.
        if (entidades != null)
            for (Object entidad : entidades)
                ejecuta(sql, iden, entidad);
    }

    private int ejecuta(String sql, Object... valores) throws SQLException {
        try (PreparedStatement ps = prepara(sql, valores)) {
            // The row count lets modListaDistribucion tell whether the owner condition matched.
            return ps.executeUpdate();
        }
    }

    private PreparedStatement prepara(String sql, Object... valores) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        // JDBC parameters are 1-based, hence i + 1.
        for (int i = 0; i < valores.length; i++)
            ps.setObject(i + 1, valores[i]);
        // The caller closes the statement, each one through try-with-resources.
        return ps;
    }

    private BigDecimal nuevoId() throws SQLException {
        // The sequence value is turned into BigDecimal through its text form; get(0) throws if the
        // query returns no row.
        return new BigDecimal(ids("SELECT NEXT VALUE FOR SEQ_AGENDA").get(0).toString());
    }
}
