/*
 * Runs each agenda job end to end: it feeds JSON request text to InicioAgenda.ejecuta and inspects
 * the returned InfoProceso. Every test gets a new in-memory H2 database. Before each test the
 * database URL property is pointed at a new name and three entity rows are inserted. Tests that
 * need more fixtures, such as automatic messages, insert rows directly through sql. The helpers
 * pide, lista and campo build a request, pull a named list out of the first data map, and read a
 * field of that list's first row.
 */
package net.zalritra.age;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.FactoriaAgenda;
import net.intermediacion.clases.fecha.Fecha;

import org.junit.Before;
import org.junit.Test;

/**
 * Cada trabajo de la agenda a trav&eacute;s del arranque, sobre una base de datos H2 en memoria nueva
 * con las entidades 1 y 2 (tipo 02) y el tutor 3 (tipo 06).
 */
public class AgendaTest {
    /**
     * Incremented before each test, so each test gets its own database name (agenda1, then
     * agenda2, and so on). DB_CLOSE_DELAY=-1 keeps an in-memory H2 database alive between
     * connections, so rows written by sql are still there when a request reads them.
     */
    private static int base = 0;

    @Before
    public void baseDeDatosNueva() throws Exception {
        System.setProperty("agenda.url", "jdbc:h2:mem:agenda" + (++base) + ";DB_CLOSE_DELAY=-1");
        // This is a positional insert with no column list, so it relies on SEG_ENTI_GEST having
        // exactly five columns in this order.
        sql("INSERT INTO SEG_ENTI_GEST VALUES (1, 'E01', 'Entidad uno', '02', '01'), (2, 'E02', 'Entidad dos', '02', '01'), (3, 'T03', 'Tutor tres', '06', '01')");
    }

    /**
     * Runs the statements in order on a single connection and statement, both closed by
     * try-with-resources. A failing statement stops the rest and fails the test.
     */
    private static void sql(String... sentencias) throws Exception {
        try (Connection con = FactoriaAgenda.getConexion(); Statement st = con.createStatement()) {
            for (String sentencia : sentencias)
                st.execute(sentencia);
        }
    }

    /**
     * Builds lenient JSON by concatenation: keys are unquoted, strings use single quotes, and a
     * null action becomes the literal null. For example, pide(2, "cMsj", "AGENDA",
     * "LEER_MSJ_MAN_REC", "{}") gives {idEntidadGestora:2, modulo:'AGE', clave:'cMsj',
     * proceso:'AGENDA', accion:'LEER_MSJ_MAN_REC', datos:{}}. The datos text is inserted raw, so a
     * value containing an apostrophe must be written in double quotes.
     */
    private static InterfaceInfoProceso pide(int entidad, String clave, String proceso, String accion, String datos) {
        return InicioAgenda.ejecuta(new StringReader("{idEntidadGestora:" + entidad + ", modulo:'AGE', clave:'" + clave + "', proceso:'" + proceso
                + "', accion:" + (accion == null ? null : "'" + accion + "'") + ", datos:" + datos + "}"));
    }

    /**
     * Reads the list stored under a key such as NUEVOS, MODIFICADOS or BORRADOS in the map that is
     * data item 0 of a response.
     */
    private static List lista(InterfaceInfoProceso ip, String clave) {
        return (List) ((Map) ip.getDatos(0)).get(clave);
    }

    /**
     * Looks only at the first row, so callers use it where the list holds one row or the wanted
     * row comes first.
     */
    private static Object campo(List filas, String clave) {
        return ((Map) filas.get(0)).get(clave);
    }

    /** Predefinido SAL de 10 d&iacute;as; P1 (indicador S) lo tutoriza 3, P2 (N) lo tutoriza 1; a 2 le llegan 100 (de hace 20 d&iacute;as) y 101, a 3 102 (P1) y 103 (P2); del &aacute;rea D'ALTA, 105 a 2 y 106 a 3. */
    private static void automaticos() throws Exception {
        // 'D''ALTA' doubles the apostrophe, which is the SQL escape, so the area is stored as
        // D'ALTA and the tests can check area filters that contain a quote. Every message except
        // 100 is inserted without SMS_FEC_ENV.
        sql("INSERT INTO SEG_MENS_PRED (SMP_IDE, SMP_ARE, SMP_DIA_CAD) VALUES (90, 'SAL', 10), (91, 'D''ALTA', 10)",
            "INSERT INTO API_PERS (PER_COD, CCAA_PER_IND_CON) VALUES ('P1', 'S'), ('P2', 'N')",
            "INSERT INTO API_PERS_COLE_PROT_TUTO_INT VALUES ('P1', 'MEN', 3), ('P2', 'MEN', 1)",
            "INSERT INTO API_PERS_COND_ESPE_INT VALUES ('P1', 'VIO', 1)",
            "INSERT INTO SEG_MENS (SMS_IDE, SMS_TIP_DES, SMS_FEC_ENV, SMP_IDE, PER_COD) VALUES (100, '02', DATEADD(DAY, -20, CURRENT_TIMESTAMP), 90, 'P1')",
            "INSERT INTO SEG_MENS (SMS_IDE, SMS_TIP_DES, SMP_IDE, PER_COD) VALUES (101, '02', 90, 'P2'), (102, '06', 90, 'P1'), (103, '06', 90, 'P2'), (105, '02', 91, 'P1'), (106, '06', 91, 'P1')",
            "INSERT INTO SEG_MENS_DEST (SMS_IDE, ETG_IDE) VALUES (100, 2), (101, 2), (102, 3), (103, 3), (105, 2), (106, 3)");
    }

    @Test
    public void mensajeManualSeEnviaLeeDescargaYBorra() {
        // For ENVI_MSG, InicioAgenda binds datos to InfoMensaje instead of a map. The attachment
        // map pairs a file name with Base64 text.
        InterfaceInfoProceso ip = pide(1, "cMsj", "ENVI_MSG", null, "{tipoDestinatarios:'02', destinatarios:[2], asunto:'Hola', texto:'Texto', adjuntos:{'nota.txt':'SG9sYQ=='}}");
        assertTrue(ip.getMapaMsgErrores().isEmpty());
        // The sender, entity 1, is not a recipient, so its received list stays empty.
        assertTrue(lista(pide(1, "cMsj", "AGENDA", "LEER_MSJ_MAN_REC", "{}"), "NUEVOS").isEmpty());
        List recibidos = lista(pide(2, "cMsj", "AGENDA", "LEER_MSJ_MAN_REC", "{}"), "NUEVOS");
        assertEquals(1, recibidos.size());
        assertEquals("Hola", campo(recibidos, "CAM_AGE_SMS_ASU"));
        assertEquals("nota.txt", campo(recibidos, "CAM_AGE_FIC_NOM"));
        // The id is kept as text because later requests embed it inside quotes.
        String id = campo(recibidos, "CAM_AGE_SMS_IDE").toString();

        pide(2, "cMsj", "AGENDA", "MODIF_MSJ", "{tipo:'LEIDO', CAM_AGE_SMS_IDE:'" + id + "'}");
        // The CAM_AGE_SMS_EST_LEC value is a condition fragment, an operator plus a quoted value,
        // not a plain value. After MODIF_MSJ with LEIDO, the message matches it.
        assertEquals(1, lista(pide(2, "cMsj", "AGENDA", "LEER_MSJ_MAN_REC", "{CAM_AGE_SMS_EST_LEC:\" = 'S'\"}"), "NUEVOS").size());
        // For this process, data item 0 comes back as a byte array, not a map, and it must match
        // the attachment that was sent.
        byte[] adjunto = (byte[]) pide(2, "cMsj", "AGENDA", "DESCARGAR_FICH_ADJ", "{CAM_AGE_SMS_IDE:'" + id + "', CAM_AGE_FIC_NOM:'nota.txt'}").getDatos(0);
        assertEquals("Hola", new String(adjunto));

        // carpeta names the folder to delete from, and LISTA holds the message ids as text.
        pide(2, "cMsj", "BORR_MSG", null, "{carpeta:'general', LISTA:['" + id + "']}");
        assertTrue(lista(pide(2, "cMsj", "AGENDA", "LEER_MSJ_MAN_REC", "{}"), "NUEVOS").isEmpty());
    }

    @Test
    public void mensajeSinDestinatariosOAdjuntoAjenoDanError() {
        // Comparing toString checks that exactly this one code is present and no other.
        assertEquals("[ERAGE0021]", pide(1, "cMsj", "ENVI_MSG", null, "{tipoDestinatarios:'02', asunto:'Nadie'}").getMapaMsgErrores().toString());
        pide(1, "cMsj", "ENVI_MSG", null, "{tipoDestinatarios:'02', destinatarios:[2], adjuntos:{'a.txt':'QQ=='}}");
        String id = campo(lista(pide(2, "cMsj", "AGENDA", "LEER_MSJ_MAN_REC", "{}"), "NUEVOS"), "CAM_AGE_SMS_IDE").toString();
        // Entity 3 was not a recipient of the message, so asking for its attachment gives an error
        // instead of the file.
        assertEquals("[ERAGE0004]", pide(3, "cMsj", "AGENDA", "DESCARGAR_FICH_ADJ", "{CAM_AGE_SMS_IDE:'" + id + "', CAM_AGE_FIC_NOM:'a.txt'}").getMapaMsgErrores().toString());
    }

    @Test
    public void mensajeATutoresNuevoModificadoYBorrado() {
        // No destinatarios are given for type 06. Unlike the type 02 case that fails in the
        // previous test, this message still reaches entity 3.
        pide(1, "cMsj", "ENVI_MSG", null, "{tipoDestinatarios:'06', asunto:'Tutores'}");
        // With FEC_ULT_PET the answer is split into NUEVOS, MODIFICADOS and BORRADOS lists.
        String desde = "{FEC_ULT_PET:'2000-01-01'}";
        InterfaceInfoProceso tutor = pide(3, "cMsj", "AGENDA_TUTOR", "LEER_MSJ_MAN_REC", desde);
        assertEquals(1, lista(tutor, "NUEVOS").size());
        assertTrue(lista(tutor, "MODIFICADOS").isEmpty());
        String id = campo(lista(tutor, "NUEVOS"), "CAM_AGE_SMS_IDE").toString();
        assertEquals(1, lista(pide(1, "cMsj", "AGENDA_TUTOR", "LEER_MSJ_MAN_ENV", desde), "NUEVOS").size());

        pide(3, "cMsj", "AGENDA_TUTOR", "MODIF_MSJ", "{tipo:'LEIDO', CAM_AGE_SMS_IDE:'" + id + "'}");
        // The receiver deletes from the 'tutor' folder and the sender from 'mensajesenviados'.
        // Each side then sees the message under BORRADOS, and the receiver also lists it under
        // MODIFICADOS because of the read mark.
        pide(3, "cMsj", "BORR_MSG", null, "{carpeta:'tutor', LISTA:['" + id + "']}");
        pide(1, "cMsj", "BORR_MSG", null, "{carpeta:'mensajesenviados', LISTA:['" + id + "']}");
        tutor = pide(3, "cMsj", "AGENDA_TUTOR", "LEER_MSJ_MAN_REC", desde);
        assertTrue(lista(tutor, "NUEVOS").isEmpty());
        assertEquals(1, lista(tutor, "MODIFICADOS").size());
        assertEquals(1, lista(tutor, "BORRADOS").size());
        InterfaceInfoProceso enviados = pide(1, "cMsj", "AGENDA_TUTOR", "LEER_MSJ_MAN_ENV", desde);
        assertTrue(lista(enviados, "NUEVOS").isEmpty());
        assertEquals(1, lista(enviados, "BORRADOS").size());
    }

    @Test
    public void enviadosEntreFechas() {
        pide(1, "cMsj", "ENVI_MSG", null, "{tipoDestinatarios:'02', destinatarios:[2], asunto:'Hoy'}");
        // Today's date, in the short form that fecInit and fecFin take, so the window covers only
        // today.
        String hoy = new Fecha().getFechaCorta();
        assertEquals(1, lista(pide(1, "cMsj", "AGENDA", "LEER_MSJ_MAN_ENV", "{fecInit:'" + hoy + "', fecFin:'" + hoy + "'}"), "NUEVOS").size());
        assertTrue(lista(pide(1, "cMsj", "AGENDA", "LEER_MSJ_MAN_ENV", "{fecInit:'01/01/2000', fecFin:'31/12/2000'}"), "NUEVOS").isEmpty());
    }

    @Test
    public void fechasIncoherentesDanERAGE0032() {
        // Three bad ranges: the end before the start, a start with no end, and an impossible 31
        // February. Each must produce the same single code, and the datos text names the failing
        // case.
        for (String datos : new String[] {"{fecInit:'10/12/2026', fecFin:'09/12/2026'}", "{fecInit:'10/12/2026'}", "{fecInit:'31/02/2026', fecFin:'01/03/2026'}"})
            assertEquals(datos, "[ERAGE0032]", pide(2, "cMsj", "AGENDA", "LEER_MSJ_MAN_REC", datos).getMapaMsgErrores().toString());
    }

    @Test
    public void automaticosDeUnAreaConFiltros() throws Exception {
        automaticos();
        // Entity 2 receives 100 and 101, both from predefined message 90 in area SAL, so the list
        // has two rows.
        assertEquals(2, lista(pide(2, "cMsj", "AGENDA", "LEER_MSJ_AUT_REC", "{area:'SAL', fecInit:'01/01/2000', fecFin:'31/12/2099'}"), "NUEVOS").size());
        assertTrue(lista(pide(2, "cMsj", "AGENDA", "LEER_MSJ_AUT_REC", "{area:'EDU', fecInit:'01/01/2000', fecFin:'31/12/2099'}"), "NUEVOS").isEmpty());
        // Only 105, in area D'ALTA, reaches entity 2. The area is written in double quotes because
        // the value contains an apostrophe.
        assertEquals(1, lista(pide(2, "cMsj", "AGENDA", "LEER_MSJ_AUT_REC", "{area:\"D'ALTA\", fecInit:'01/01/2000', fecFin:'31/12/2099'}"), "NUEVOS").size());
        // With CAM_PFS_COD_COL_PRO 'VIO' and CAM_SEG_ETG_COD '1', only the row for P1 is left,
        // matching the ('P1', 'VIO', 1) row that automaticos inserts.
        List conCondicion = lista(pide(2, "cMsj", "AGENDA", "LEER_MSJ_AUT_REC", "{area:'SAL', fecInit:'01/01/2000', fecFin:'31/12/2099', CAM_PFS_COD_COL_PRO:'VIO', CAM_SEG_ETG_COD:'1'}"), "NUEVOS");
        assertEquals(1, conCondicion.size());
        assertEquals("P1", campo(conCondicion, "CAM_AGE_PER_COD"));

        pide(2, "cMsj", "AGENDA", "MODIF_MSJ", "{tipo:'TRATADO', CAM_AGE_SMS_IDE:'101'}");
        // No date window here. The CAM_AGE_SMS_TRA_ENV value is again an operator fragment, and
        // only 101, just marked TRATADO, matches.
        List tratados = lista(pide(2, "cMsj", "AGENDA", "LEER_MSJ_AUT_REC", "{area:'SAL', CAM_AGE_SMS_TRA_ENV:\" = 'S'\"}"), "NUEVOS");
        assertEquals("101", campo(tratados, "CAM_AGE_SMS_IDE").toString());
    }

    @Test
    public void automaticosDeLosTutorizados() throws Exception {
        automaticos();
        // With CAM_CRI_AGE_TUT_TUT_MEU 'S', only P1's message remains. automaticos links P1, not
        // P2, to entity 3 in API_PERS_COLE_PROT_TUTO_INT.
        List mios = lista(pide(3, "cMsj", "AGENDA_TUTOR", "LEER_MSJ_AUT_REC", "{area:'SAL', CAM_CRI_AGE_TUT_TUT_MEU:'S'}"), "NUEVOS");
        assertEquals(1, mios.size());
        assertEquals("P1", campo(mios, "CAM_AGE_PER_COD"));
        // P1 has indicator S, so adding CAM_CCAA_PFS_IND_CONF 'N' removes its message and leaves
        // nothing.
        assertTrue(lista(pide(3, "cMsj", "AGENDA_TUTOR", "LEER_MSJ_AUT_REC", "{area:'SAL', CAM_CRI_AGE_TUT_TUT_MEU:'S', CAM_CCAA_PFS_IND_CONF:'N'}"), "NUEVOS").isEmpty());
        // Entity code E01 belongs to entity 1, which automaticos links to P2, so P2's message is
        // the one left.
        List deE01 = lista(pide(3, "cMsj", "AGENDA_TUTOR", "LEER_MSJ_AUT_REC", "{area:'SAL', CAM_SEG_ETG_COD:'E01'}"), "NUEVOS");
        assertEquals("P2", campo(deE01, "CAM_AGE_PER_COD"));
        assertEquals("P2", campo(lista(pide(3, "cMsj", "AGENDA_TUTOR", "LEER_MSJ_AUT_REC", "{area:'SAL', CAM_CCAA_PFS_IND_CONF:'N'}"), "NUEVOS"), "CAM_AGE_PER_COD"));

        // Marking 106 as read makes the later FEC_ULT_PET request list it in both NUEVOS and
        // MODIFICADOS.
        pide(3, "cMsj", "AGENDA_TUTOR", "MODIF_MSJ", "{tipo:'LEIDO', CAM_AGE_SMS_IDE:'106'}");
        InterfaceInfoProceso dAlta = pide(3, "cMsj", "AGENDA_TUTOR", "LEER_MSJ_AUT_REC", "{area:\"D'ALTA\", FEC_ULT_PET:'2000-01-01'}");
        assertEquals(1, lista(dAlta, "NUEVOS").size());
        assertEquals("106", campo(lista(dAlta, "MODIFICADOS"), "CAM_AGE_SMS_IDE").toString());
    }

    @Test
    public void destinatariosYTutores() {
        // Type 00 sets the response action to DEST_TODOS_AGE, while type 02 returns a list of the
        // two type-02 entities.
        InterfaceInfoProceso todas = pide(1, "cMsj", "AGENDA", "GET_DESTINATARIOS", "{CAM_AGE_SMS_TIP_DES:'00'}");
        assertEquals("DEST_TODOS_AGE", todas.getAccion());
        assertEquals(2, ((List) pide(1, "cMsj", "AGENDA", "GET_DESTINATARIOS", "{CAM_AGE_SMS_TIP_DES:'02'}").getDatos(0)).size());
        List tutores = (List) pide(1, "cMsj", "AGENDA", "GET_TUTORES", "{}").getDatos(0);
        assertEquals("Tutor tres", campo(tutores, "CAM_AGE_ETG_NOM"));
    }

    @Test
    public void listasDeDistribucion() {
        // The type filter is an operator fragment, and entities 1 and 2 are the two type-02 rows.
        assertEquals(2, ((List) pide(1, "cListaDist", "CONF_LST", "LEER_ENTIDADES_DISP", "{CAM_AGE_ETG_TIP:\" = '02'\"}").getDatos(0)).size());
        pide(1, "cListaDist", "ALTA_LST", null, "{CAM_AGE_LIS_DES:'Mi lista', SEG_MENS_LIST_DIST_DETA:[2, 3]}");
        // Entity 2 sees none of the lists that entity 1 created.
        assertTrue(((List) pide(2, "cListaDist", "CONF_LST", "LEER", "{}").getDatos(0)).isEmpty());
        List listas = (List) pide(1, "cListaDist", "CONF_LST", "LEER", "{}").getDatos(0);
        Object id = campo(listas, "CAM_AGE_LIS_IDE");

        // The id is sent unquoted, as the value read back, while the BORR_LST call below sends it
        // as quoted text.
        pide(1, "cListaDist", "MODI_LST", null, "{CAM_AGE_LIS_IDE:" + id + ", CAM_AGE_LIS_DES:'Otra', SEG_MENS_LIST_DIST_DETA:[2]}");
        listas = (List) pide(1, "cListaDist", "CONF_LST", "LEER", "{}").getDatos(0);
        assertEquals("Otra", campo(listas, "CAM_AGE_LIS_DES"));
        assertEquals(1, ((List) campo(listas, "SEG_MENS_LIST_DIST_DETA")).size());

        // A request without CAM_AGE_LIS_IDE is rejected with a single code before the real delete.
        assertEquals("[ERAGE0008]", pide(1, "cListaDist", "BORR_LST", null, "{}").getMapaMsgErrores().toString());
        pide(1, "cListaDist", "BORR_LST", null, "{CAM_AGE_LIS_IDE:'" + id + "'}");
        assertTrue(((List) pide(1, "cListaDist", "CONF_LST", "LEER", "{}").getDatos(0)).isEmpty());
    }

    @Test
    public void mensajesPredefinidos() {
        String datos = "CAM_AGE_SMP_DES:'Aviso', CAM_AGE_SMP_ARE:'SAL', CAM_AGE_SMP_ACT_ENV_SMS:'S', CAM_AGE_SMP_BOR_MAN:'N'";
        // Without CAM_AGE_SMP_DIA_CAD the create is rejected with one code, and the next call adds
        // the field and succeeds.
        assertEquals("[ERADM0169]", pide(1, "cMpre", "ALTA_MSP", null, "{" + datos + "}").getMapaMsgErrores().toString());
        Object id = pide(1, "cMpre", "ALTA_MSP", null, "{" + datos + ", CAM_AGE_SMP_DIA_CAD:'10'}").getDatos(0);
        // replace turns CAM_AGE_SMP_BOR_MAN from 'N' to 'S', since it is the only 'N' in datos,
        // and the days change from 10 to 5.
        pide(1, "cMpre", "MODI_MSP", null, "{" + datos.replace("'N'", "'S'") + ", CAM_AGE_SMP_DIA_CAD:'5', CAM_AGE_SMP_IDE:'" + id + "'}");
        List predefinidos = (List) pide(1, "cMpre", "CONF_MSP", null, "{}").getDatos(0);
        assertEquals(1, predefinidos.size());
        assertEquals("S", campo(predefinidos, "CAM_AGE_SMP_BOR_MAN"));
        assertEquals("5", campo(predefinidos, "CAM_AGE_SMP_DIA_CAD").toString());
    }

    @Test
    public void mensajesDeInicioDeConexion() {
        // GET_DEST_MIC answers with a map from entity id, as text, to entity name.
        assertEquals("Entidad dos", ((Map) pide(1, "cMic", "MANT_MIC", "GET_DEST_MIC", "{CAM_AGE_SMI_TIP:'02'}").getDatos(0)).get("2"));
        String datos = "CAM_AGE_SMI_FEC_INI:'20/12/2026', CAM_AGE_SMI_FEC_FIN:'22/12/2026', CAM_AGE_SMI_TIP:'02', CAM_AGE_SMI_DEST:[1, 2]";
        Object id = pide(1, "cMic", "ALTA_MIC", null, "{CAM_AGE_SMI_TXT:'Parada', " + datos + "}").getDatos(0);
        // Besides the new text, replace cuts the recipients from [1, 2] to [2], which the later
        // check sees as a single recipient.
        pide(1, "cMic", "MODI_MIC", null, "{CAM_AGE_SMI_ID:'" + id + "', CAM_AGE_SMI_TXT:'Parada larga', " + datos.replace("[1, 2]", "[2]") + "}");
        List mics = (List) pide(1, "cMic", "MANT_MIC", "LEER", "{}").getDatos(0);
        assertEquals("Parada larga", campo(mics, "CAM_AGE_SMI_TXT"));
        assertEquals(1, ((List) campo(mics, "CAM_AGE_SMI_DEST")).size());
        pide(1, "cMic", "BORR_MIC", null, "{CAM_AGE_SMI_ID:'" + id + "'}");
        assertTrue(((List) pide(1, "cMic", "MANT_MIC", "LEER", "{}").getDatos(0)).isEmpty());
        // Each action, given the non-numeric id x and the impossible date 31/02/2026, must return
        // its own single code. The first message argument names the failing case.
        for (String[] caso : new String[][] {{"ALTA_MIC", "[ERADM0171]"}, {"MODI_MIC", "[ERADM0172]"}, {"BORR_MIC", "[ERADM0173]"}})
            assertEquals(caso[0], caso[1], pide(1, "cMic", caso[0], null, "{CAM_AGE_SMI_ID:'x', CAM_AGE_SMI_FEC_INI:'31/02/2026'}").getMapaMsgErrores().toString());
    }

    @Test
    public void ficherosInformativos() {
        // The content goes up as Base64 text, and MANT_FI returns it as bytes.
        Object id = pide(1, "cfi", "ALTA_FI", null, "{CAM_AGE_FI_NOM:'guia.txt', CAM_AGE_FI_DES:'Guia', CAM_AGE_FI_CON:'R3VpYQ=='}").getDatos(0);
        List ficheros = (List) pide(1, "cfi", "MANT_FI", null, "{}").getDatos(0);
        assertEquals("Guia", new String((byte[]) campo(ficheros, "CAM_AGE_FI_CON")));
        pide(1, "cfi", "MODI_FI", null, "{CAM_AGE_FI_IDE:'" + id + "', CAM_AGE_FI_NOM:'guia.txt', CAM_AGE_FI_DES:'Nueva', CAM_AGE_FI_CON:'TnVldmE='}");
        // The name filter is an operator fragment, as in the message tests.
        ficheros = (List) pide(1, "cfi", "MANT_FI", null, "{CAM_AGE_FI_NOM:\" = 'guia.txt'\"}").getDatos(0);
        assertEquals("Nueva", new String((byte[]) campo(ficheros, "CAM_AGE_FI_CON")));
        pide(1, "cfi", "BORR_FI", null, "{CAM_AGE_FI_IDE:'" + id + "'}");
        assertTrue(((List) pide(1, "cfi", "MANT_FI", null, "{}").getDatos(0)).isEmpty());
    }

    @Test
    public void tareaBorraLosAutomaticosCaducados() throws Exception {
        automaticos();
        sql("INSERT INTO SEG_MENS (SMS_IDE, SMS_TIP_DES, SMS_FEC_ENV, SMP_IDE, PER_COD) VALUES (104, '02', DATEADD(DAY, -11, CURRENT_TIMESTAMP), 90, 'P2')",
            "INSERT INTO SEG_MENS_DEST (SMS_IDE, ETG_IDE) VALUES (104, 2)");
        // The key tarea routes the request to SrvTareasAgenda. The datos text is the JSON literal
        // null, so InicioAgenda adds null as data item 0.
        InterfaceInfoProceso ip = pide(1, "tarea", "BOR_MSJ_AUT_CAD", null, "null");
        assertEquals("[INFO_BATCH_OK]", ip.getMapaMsgInformativos().toString());
        // Data item 1 holds the batch counters as text. Messages 100 (20 days old) and 104 (11
        // days old) are past the 10-day expiry, so TOTAL and OK are both 2.
        assertEquals("2", ((Map) ip.getDatos(1)).get("TOTAL"));
        assertEquals("2", ((Map) ip.getDatos(1)).get("OK"));
        // Of entity 2's SAL messages, only 101 remains after the task.
        List quedan = lista(pide(2, "cMsj", "AGENDA", "LEER_MSJ_AUT_REC", "{area:'SAL', fecInit:'01/01/2000', fecFin:'31/12/2099'}"), "NUEVOS");
        assertEquals(1, quedan.size());
        assertEquals("101", campo(quedan, "CAM_AGE_SMS_IDE").toString());
    }
}
