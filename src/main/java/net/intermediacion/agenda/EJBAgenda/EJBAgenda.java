package net.intermediacion.agenda.EJBAgenda;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import local.seguridad.InterfaceSesionUsuario;

import net.intermediacion.agenda.util.EJBAgendaException;
import net.obj.InfoMensaje;

/**
 * Agenda de mensajes. Los m&eacute;todos de consulta reciben un filtro (clave CAM_AGE_X para la
 * columna X, _FILTRO_ para una condici&oacute;n entera, cualquier otra tal cual, seguida de su valor)
 * y devuelven filas HashMap con claves CAM_AGE_ + columna; los dos enteros son la paginaci&oacute;n (0, 0: sin paginar).
 * Act&uacute;a sobre los mensajes y listas de la entidad gestora de la sesi&oacute;n.
 */
public interface EJBAgenda {
    BigDecimal enviarMensaje(InfoMensaje im, InterfaceSesionUsuario isu) throws SQLException, EJBAgendaException;

    BigDecimal enviarMensajeTutor(InfoMensaje im, InterfaceSesionUsuario isu) throws SQLException, EJBAgendaException;

    ArrayList getMensajesManuales(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException;

    ArrayList getMensajesManualesEnviados(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException;

    ArrayList getMensajesAutomaticos(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException;

    ArrayList getMensajesAutomaticosTutor(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException;

    void mensajeLeido(BigDecimal iden, InterfaceSesionUsuario isu) throws SQLException;

    void mensajeTratado(BigDecimal iden, InterfaceSesionUsuario isu) throws SQLException;

    BigDecimal borrarMensajeRecibido(BigDecimal iden, InterfaceSesionUsuario isu) throws SQLException;

    BigDecimal borrarMensajeEnviado(BigDecimal iden, InterfaceSesionUsuario isu) throws SQLException;

    /** Destinatarios de un tipo (id a nombre), o null si no hay ninguno: todas las entidades. */
    HashMap getDestinatarios(String tipo, String subtipo, InterfaceSesionUsuario isu) throws SQLException;

    byte[] getFicheroAdjunto(BigDecimal iden, String nombre, InterfaceSesionUsuario isu) throws SQLException, EJBAgendaException;

    ArrayList getTutores(HashMap filtro, InterfaceSesionUsuario isu) throws SQLException;

    ArrayList getEntidadesTipoSubtipo(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException;

    ArrayList getListasDistribucion(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException;

    BigDecimal altaListaDistribucion(String descripcion, ArrayList componentes, InterfaceSesionUsuario isu) throws SQLException;

    void modListaDistribucion(BigDecimal iden, String descripcion, ArrayList componentes, InterfaceSesionUsuario isu) throws SQLException;

    void borrarListaDistribucion(BigDecimal iden, InterfaceSesionUsuario isu) throws SQLException;

    ArrayList getMensajesPredefinidos(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException;

    BigDecimal altaMensajePredefinido(String descripcion, String area, BigDecimal procesoOrigen, BigDecimal procesoEnlace, String asunto, String texto,
            boolean activaEnvio, boolean borradoManual, BigDecimal diasCaducidad, InterfaceSesionUsuario isu) throws SQLException;

    BigDecimal modMensajePredefinido(BigDecimal iden, String descripcion, String area, BigDecimal procesoOrigen, BigDecimal procesoEnlace, String asunto, String texto,
            boolean activaEnvio, boolean borradoManual, BigDecimal diasCaducidad, InterfaceSesionUsuario isu) throws SQLException;

    ArrayList getMensajesInicioConexion(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException;

    BigDecimal altaMensajeInicioConexion(String texto, Date fechaInicio, Date fechaFin, String tipoDestinatarios, ArrayList destinatarios, InterfaceSesionUsuario isu) throws SQLException;

    BigDecimal modMensajeInicioConexion(BigDecimal iden, String texto, Date fechaInicio, Date fechaFin, String tipoDestinatarios, ArrayList destinatarios, InterfaceSesionUsuario isu) throws SQLException;

    BigDecimal borrarMensajeInicioConexion(BigDecimal iden, InterfaceSesionUsuario isu) throws SQLException;

    ArrayList getFicherosInformativos(HashMap filtro, int desde, int cuantos, InterfaceSesionUsuario isu) throws SQLException;

    BigDecimal altaFicheroInformativo(String nombre, String descripcion, byte[] contenido, InterfaceSesionUsuario isu) throws SQLException;

    BigDecimal modFicheroInformativo(BigDecimal iden, String nombre, String descripcion, byte[] contenido, InterfaceSesionUsuario isu) throws SQLException;

    BigDecimal borrarFicheroInformativo(BigDecimal iden, InterfaceSesionUsuario isu) throws SQLException;

    /** Ids de los mensajes autom&aacute;ticos cuya fecha de env&iacute;o m&aacute;s los d&iacute;as de caducidad ya ha pasado. */
    ArrayList getMensajesAutomaticosCaducados() throws SQLException;

    void borrarMensajeAutomatico(BigDecimal iden) throws SQLException;

    /** Libera la agenda. */
    void remove() throws SQLException;
}
