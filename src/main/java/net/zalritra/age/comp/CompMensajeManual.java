/*
 * Dispatches agenda message requests to a remote agenda component, whether they read, send, delete
 * or change manual and automatic messages, or fetch recipients, tutors and attachments.
 * realizaAccion picks a handler from the process code and, for the two agenda processes, from the
 * action code. Each handler reads its parameters from the first data element of the incoming
 * InterfaceInfoProceso and gets a fresh EJBAgenda from the factory. It builds a filter map of
 * column keys to SQL fragments or {fragment, parameter} arrays, calls the agenda and releases it
 * with remove(). It returns a new InfoProceso carrying either result data or an error code in its
 * error map.
 */
package net.zalritra.age.comp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceMensaje;
import net.intermediacion.agenda.EJBAgenda.EJBAgenda;
import net.intermediacion.agenda.FactoriaAgenda;
import net.intermediacion.agenda.util.EJBAgendaException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.obj.InfoMensaje;
import net.obj.InfoProceso;
import net.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * Works on the request and session supplied at construction, so each instance serves one request;
 * the no-argument constructor leaves both null, and realizaAccion then fails on the first
 * getProceso call and returns null.
 */
public class CompMensajeManual implements InterfaceAcciones, InterfaceMensaje
{

    /**
     * Incoming request: supplies the process and action codes, the module, and the parameter
     * object read with getDatos(0).
     */
    InterfaceInfoProceso iip;

    /**
     * User session passed to every agenda call and to each new InfoProceso.
     */
    InterfaceSesionUsuario isu;

    /**
     * Shared by all instances; every debug message is guarded by isDebugEnabled so message strings
     * are only built when debug logging is on.
     */
    static Logger logger = Logger.getLogger(CompMensajeManual.class.getName());

    /**
     * Leaves iip and isu null; realizaAccion then throws internally and returns null.
     */
    public CompMensajeManual()
    {}

    /**
     * Stores the request and session used by realizaAccion and every handler.
     */
    public CompMensajeManual(InterfaceInfoProceso iip, InterfaceSesionUsuario isu)
    {
        this.iip = iip;
        this.isu = isu;
    }

    /** Metodo principal del componente.
    * Evalua el objeto InfoProceso y actua en consonancia.
    * Realiza una llamada a la entidad EJBAgenda dependiendo del proceso
    * Toda la gestion de mensajes manuales se realiza desde este componente.
    * @return <code>InterfaceInfoProceso</code> Objeto salida
    */
    public InterfaceInfoProceso realizaAccion()
    {
        // Stays null when the process or action code matches none of the branches, so unknown
        // codes yield a null result rather than an error.
        InterfaceInfoProceso retorno = null;
        try
        {
            // A null process or action code throws NullPointerException here or on the action
            // comparison, which the outer catch turns into a null return.
            String cmd = iip.getProceso();
            // AGENDA and AGENDA_TUTOR share the modify, recipients, attachment and tutor handlers.
            // They differ only in the three reading actions, which use the Gestor variants here
            // and the Tutor variants below.
            if (cmd.equals("AGENDA"))
            {
                String accion = iip.getAccion();
                if (accion.equals("LEER_MSJ_MAN_REC"))
                {
                    // - RECIBIR MENSAJES 
                    // Procesa la lectura de mensajes manuales de acuerdo con los parametros de entrada.
                    retorno = procesarLeerMensajesGestor();
                } else if (accion.equals("LEER_MSJ_MAN_ENV"))
                {
                    // - ENVIAR MENSAJES 
                    // Procesa la lectura de mensajes enviados de acuerdo con los parametros de entrada.
                    retorno = procesarLeerMensajeEnviadoGestor();
                } else if (accion.equals("LEER_MSJ_AUT_REC"))
                {
                    // - RECIBIR MENSAJES 
                    // Procesa la lectura de mensajes automaticos recibidos de acuerdo con los parametros de entrada.
                    retorno = procesarLeerMensajeAutRecibidosGestor();
                } else if (accion.equals("MODIF_MSJ"))
                {
                    // - MODIFICAR MENSAJES
                    // Procesa la modificacion de mensajes manuales de acuerdo con los parametros de entrada.
                    retorno = procesarModificarMensaje();
                } else if (accion.equals("GET_DESTINATARIOS"))
                {
                    // - DESTINATARIOS SEGUN PERFIL
                    // Procesa la obtencion de una lista de destinatarios de acuerdo con los parametros de entrada.
                    retorno = procesarGetDestinatarios();
                } else if (accion.equals("DESCARGAR_FICH_ADJ"))
                {
                    // - FICHERO ADJUNTO
                    // Procesa la obtencion de un fichero adjunto de acuerdo con los parametros de entrada.
                    retorno = procesarGetFicheroAdj();
                } else if (accion.equals("GET_TUTORES"))
                {
                    // Same handler as under AGENDA_TUTOR; the tutor list does not depend on the
                    // process code.
                    retorno = procesarGetTutores();
                }
            } else if (cmd.equals("AGENDA_TUTOR"))
            {
                String accion = iip.getAccion();
                if (accion.equals("LEER_MSJ_MAN_REC"))
                {
                    // - RECIBIR MENSAJES 
                    // Procesa la lectura de mensajes manuales de acuerdo con los parametros de entrada.
                    retorno = procesarLeerMensajesTutor();
                } else if (accion.equals("LEER_MSJ_MAN_ENV"))
                {
                    // - ENVIAR MENSAJES 
                    // Procesa la lectura de mensajes enviados de acuerdo con los parametros de entrada.
                    retorno = procesarLeerMensajeEnviadoTutor();
                } else if (accion.equals("LEER_MSJ_AUT_REC"))
                {
                    // - RECIBIR MENSAJES 
                    // Procesa la lectura de mensajes automaticos recibidos de acuerdo con los parametros de entrada.
                    retorno = procesarLeerMensajeAutRecibidosTutor();
                } else if (accion.equals("MODIF_MSJ"))
                {
                    // - MODIFICAR MENSAJES
                    // Procesa la modificacion de mensajes manuales de acuerdo con los parametros de entrada.
                    retorno = procesarModificarMensaje();
                } else if (accion.equals("GET_DESTINATARIOS"))
                {
                    // - DESTINATARIOS SEGUN PERFIL
                    // Procesa la obtencion de una lista de destinatarios de acuerdo con los parametros de entrada.
                    retorno = procesarGetDestinatarios();
                } else if (accion.equals("DESCARGAR_FICH_ADJ"))
                {
                    // - FICHERO ADJUNTO
                    // Procesa la obtencion de un fichero adjunto de acuerdo con los parametros de entrada.
                    retorno = procesarGetFicheroAdj();
                } else if (accion.equals("GET_TUTORES"))
                {
                    // Both agenda processes end here for GET_TUTORES, so any change to
                    // procesarGetTutores affects both.
                    retorno = procesarGetTutores();
                }
            } else if (cmd.equals("ENVI_MSG"))
            {
                // - NUEVO MENSAJE MANUAL
                // Procesa el envio de un nuevo mensaje manual 
                retorno = procesarNuevoMensaje();
            } else if (cmd.equals("BORR_MSG"))
            {
                // - BORRADO MENSAJES
                // Procesa el borrado de uno o varios mensajes de acuerdo con los parametros de entrada.
                retorno = procesarBorrarMensajes();
            }
            // ENVI_MSG and BORR_MSG ignore the action code entirely and dispatch on the process
            // code alone.
            return retorno;
        } catch (Exception e)
        {
            // Any exception not handled inside a handler ends here; callers receive null, with no
            // InfoProceso or error code.
            Debug.error(e);
            return null;
        }
    }

    /**
     * Reads code-06 manual messages incrementally from the FEC_ULT_PET timestamp. It returns up to
     * three lists in one data map: NUEVOS always, plus MODIFICADOS and BORRADOS only when a
     * timestamp is given.
     */
    private InterfaceInfoProceso procesarLeerMensajesTutor()
    {
        if (logger.isDebugEnabled())
            logger.debug("procesarLeerMensajes");
        InfoProceso ip = new InfoProceso(isu);

        EJBAgenda entidad = null;
        try
        {
            entidad = getAgenda();
            if (logger.isDebugEnabled())
                logger.debug("Obteniendo Mensajes Manuales");
            // Expects a Map as the first data element; any other type raises ClassCastException
            // and yields error ERAGE0001.
            Map campos = (Map) iip.getDatos(0);
            String fecha = (String) campos.get("FEC_ULT_PET");

            String estLectura = (String) campos.get("CAM_AGE_SMS_EST_LEC");
            HashMap filtro = new HashMap();

            Map datos = new HashMap();
            // Filter values are either a bare SQL fragment appended to the column or an Object[]
            // whose first element is the fragment and the rest its bind parameters.
            filtro.put("CAM_AGE_SMS_FEC_BOR_REC", " IS NULL");
            // Without a timestamp every undeleted code-06 message is returned, not just recent
            // ones.
            if (fecha != null)
                filtro.put("CAM_AGE_SMS_FEC_ENV", new Object[] {" >= ?", fecha});
            if (estLectura != null)
                filtro.put("CAM_AGE_SMS_EST_LEC", estLectura);
            // Restricts the new-messages query to recipient type 06; the later MODIFICADOS and
            // BORRADOS queries clear the filter and do not reapply it.
            filtro.put("CAM_AGE_SMS_TIP_DES", " = 06");
            if (logger.isDebugEnabled())
                logger.debug("procesarLeerMensajes:: El filtro es " + filtro);

            // The two zero arguments are passed unchanged to getMensajesManuales for every query
            // in this class.
            datos.put("NUEVOS", entidad.getMensajesManuales(filtro, 0, 0, isu));
            if (logger.isDebugEnabled())
                logger.debug("procesarLeerMensajes:: Mensajes consultados " + datos);

            // MENSAJES MODIFICADOS
            if (fecha != null)
            {
                // Reuses the same map, so clear() is needed; otherwise the IS NULL deletion
                // condition would still apply and contradict the queries that follow.
                filtro.clear();
                filtro.put("CAM_AGE_SMS_FEC_LEC", new Object[] {" >= ?", fecha});
                datos.put("MODIFICADOS", entidad.getMensajesManuales(filtro, 0, 0, isu));
            }

            // MENSAJES BORRADOS
            if (fecha != null)
            {
                // Messages deleted since the timestamp, so the client can drop them; this and the
                // previous query only look at their single date column.
                filtro.clear();
                filtro.put("CAM_AGE_SMS_FEC_BOR_REC", new Object[] {" >= ?", fecha});
                datos.put("BORRADOS", entidad.getMensajesManuales(filtro, 0, 0, isu));
            }

            // The data map is added only after all queries succeed, so on failure the result
            // carries no partial lists.
            ip.addDatos(datos);
            entidad.remove();
            if (logger.isDebugEnabled())
                logger.debug("procesarLeerMensajes:: saliendo " + ip);
            return ip;
        } catch (Exception e)
        {
            // On any failure the agenda is still released; a failing remove is only logged so that
            // the error code below is always set.
            if (logger.isDebugEnabled())
                logger.debug(e);
            try
            {
                entidad.remove();
            } catch (Exception e2)
            {
                if (logger.isDebugEnabled())
                    logger.debug(this.getClass().getName() + "| " + e2.getMessage());
            }
            // Both the Tutor and Gestor manual readers report any non-date failure with this same
            // code.
            ip.getMapaMsgErrores().addError("ERAGE0001");
        }

        ip.setModulo(iip.getModulo());
        ip.setProceso(iip.getProceso());
        return ip;
    }

    /**
     * Reads manual messages whose recipient type is not 06, filtered by a sent-date range. The
     * range is taken from fecInit and fecFin, or is today onwards when neither is given, and the
     * range actually used is echoed back as FECINIT and FECFIN.
     */
    private InterfaceInfoProceso procesarLeerMensajesGestor()
    {
        if (logger.isDebugEnabled())
            logger.debug("procesarLeerMensajes");
        InfoProceso ip = new InfoProceso(isu);

        EJBAgenda entidad = null;
        try
        {
            entidad = getAgenda();
            if (logger.isDebugEnabled())
                logger.debug("Obteniendo Mensajes Manuales");
            Map campos = (Map) iip.getDatos(0);
            // Both dates must be given or both omitted; exactly one of them raises FechaException
            // and error ERAGE0032.
            String fecInit = (String) campos.get("fecInit");
            String fecFin = (String) campos.get("fecFin");

            String estLectura = (String) campos.get("CAM_AGE_SMS_EST_LEC");
            HashMap filtro = new HashMap();

            Map datos = new HashMap();

            filtro.put("CAM_AGE_SMS_FEC_BOR_REC", " IS NULL");
            // Fecha parses the strings; an unparsable date surfaces as an exception in one of the
            // catch blocks below.
            if (fecInit != null && fecFin != null)
            {
                Fecha fechaIni = new Fecha(fecInit);
                Fecha fechaFin = new Fecha(fecFin);

                // Moves the upper bound one day forward so messages sent during the end date
                // itself fall inside the between range. For fecInit and fecFin on the same day,
                // the bound becomes the next day.
                fechaFin.sumaDias(1);

                // A non-positive comparison means the end date, even after the added day, is not
                // after the start, as the exception message states; such ranges are rejected
                // before any query runs.
                int num_dif = fechaFin.comparaFechas(fechaIni);
                if (num_dif <= 0)
                    throw new FechaException("fechas de busqueda introducidas incoherentes: fecha fin " + fecFin + " inferior a fecha de inicio " + fecInit);

                // The dates are inlined as query literals produced by fechaCorta2Query rather than
                // bound as parameters. FECFIN echoes the caller's end date, not the shifted bound.
                filtro.put("CAM_AGE_SMS_FEC_ENV", " between " + fechaIni.fechaCorta2Query() + " AND " + fechaFin.fechaCorta2Query());
                datos.put("FECINIT", fecInit);
                datos.put("FECFIN", fecFin);
            } else
            {
                // Reached when at least one date is missing; only the both-missing case continues
                // to the today default.
                if (fecInit != null || fecFin != null)
                    throw new FechaException("falta rellenar una de las fechas");

                // Default window: sent on or after today, with FECINIT and FECFIN both set to
                // today's short date string.
                Fecha fHoy = new Fecha();
                fecInit = fHoy.getFechaCorta();
                filtro.put("CAM_AGE_SMS_FEC_ENV", " >= " + fHoy.fechaCorta2Query());
                datos.put("FECINIT", fecInit);
                datos.put("FECFIN", fecInit);
            }

            if (estLectura != null)
                filtro.put("CAM_AGE_SMS_EST_LEC", estLectura);
            // Complement of the Tutor reader: every recipient type except 06.
            filtro.put("CAM_AGE_SMS_TIP_DES", " <> 06");
            if (logger.isDebugEnabled())
                logger.debug("procesarLeerMensajes:: El filtro es " + filtro);

            datos.put("NUEVOS", entidad.getMensajesManuales(filtro, 0, 0, isu));
            if (logger.isDebugEnabled())
                logger.debug("procesarLeerMensajes:: Mensajes consultados " + datos);

            ip.addDatos(datos);
            entidad.remove();
            if (logger.isDebugEnabled())
                logger.debug("procesarLeerMensajes:: saliendo " + ip);
            return ip;
        } catch (FechaException fe)
        {
            // FechaException covers both date-validation failures above and maps to ERAGE0032,
            // separate from the generic ERAGE0001.
            if (logger.isDebugEnabled())
                logger.debug("procesarLeerMensajeAutRecibidos: " + fe.getMessage());
            try
            {
                entidad.remove();
            } catch (Exception fe2)
            {
                if (logger.isDebugEnabled())
                    logger.debug(this.getClass().getName() + "| " + fe2.getMessage());
            }
            // Date errors are reported with their own code so callers can tell bad input from
            // agenda failures.
            ip.getMapaMsgErrores().addError("ERAGE0032");
        } catch (Exception e)
        {
            if (logger.isDebugEnabled())
                logger.debug(e);
            try
            {
                entidad.remove();
            } catch (Exception e2)
            {
                if (logger.isDebugEnabled())
                    logger.debug(this.getClass().getName() + "| " + e2.getMessage());
            }
            // Any other failure, including an agenda call error, is reported as ERAGE0001 like the
            // Tutor reader.
            ip.getMapaMsgErrores().addError("ERAGE0001");
        }

        ip.setModulo(iip.getModulo());
        ip.setProceso(iip.getProceso());
        return ip;
    }

    /**
     * Reads automatic messages of one area for recipient type 06, incrementally from FEC_ULT_PET.
     * Optional read, treated and group filters narrow NUEVOS, and the timestamp adds MODIFICADOS
     * and BORRADOS lists. Errors of any kind become ERAGE0005.
     */
    private InterfaceInfoProceso procesarLeerMensajeAutRecibidosTutor()
    {
        if (logger.isDebugEnabled())
            logger.debug("procesarLeerMensajeAutRecibidosTutor");
        InfoProceso ia = new InfoProceso(isu);
        EJBAgenda entidad = null;
        try
        {
            entidad = getAgenda();
            Map campos = (Map) iip.getDatos(0);
            String fecha = (String) campos.get("FEC_ULT_PET");
            // The area is always bound into the filter, even when null.
            String area = (String) campos.get("area");
            String estLectura = (String) campos.get("CAM_AGE_SMS_EST_LEC");
            String tratado = (String) campos.get("CAM_AGE_SMS_TRA_ENV");
            String coleProt = (String) campos.get("CAM_PFS_COD_COL_PRO");
            String etgColeProt = (String) campos.get("CAM_SEG_ETG_COD");
            String persProt = (String) campos.get("CAM_CCAA_PFS_IND_CONF");
            String lesMeuesTutoritzades = (String) campos.get("CAM_CRI_AGE_TUT_TUT_MEU");

            if(logger.isDebugEnabled()) logger.debug("Obteniendo mensajes automaticos- filtro:"+campos);
            HashMap filtro = new HashMap();
            Map datos = new HashMap();
            // Area is bound as a parameter rather than inlined.
            filtro.put("CAM_AGE_SMP_ARE", new Object[] {" = ?", area});
            filtro.put("CAM_AGE_SMS_FEC_BOR_REC", " IS NULL");

            if (fecha != null)
                filtro.put("CAM_AGE_SMS_FEC_ENV", new Object[] {" >= ?", fecha});
            if (estLectura != null)
                filtro.put("CAM_AGE_SMS_EST_LEC", estLectura);
            if (tratado != null)
                filtro.put("CAM_AGE_SMS_TRA_ENV", tratado);
            filtro.put("CAM_AGE_SMS_TIP_DES", " = 06");
            // Applied to NUEVOS only; the later queries clear the filter.
            filtro.put("PER_FEC_DES", " IS NULL");

            // A subquery on person codes is added when a group code, a group entity code, or
            // CAM_CRI_AGE_TUT_TUT_MEU equal to S is present. Each part ends in " AND " so parts
            // can be appended in any combination.
            if (coleProt != null || etgColeProt != null || StringUtils.areStringsEqual(lesMeuesTutoritzades,"S")){
                // The subquery is built as one SQL string, with its bind values collected in
                // valores in the same order as its placeholders.
                String sql = " PER_COD in (SELECT PER_COD FROM API_PERS_COLE_PROT_TUTO_INT WHERE ";
                List valores = new ArrayList();
                
                // Group code is bound directly as the first parameter when present.
                if(coleProt != null){
                    sql+= " PER_COL_CON_ESP = ? AND ";
                    valores.add(coleProt);
                }    
                // The entity code is converted through Entidades.obtenerIdEntidadGestora before
                // binding, unlike the Gestor variant, which binds the raw code.
                if(etgColeProt != null){
                    Entidades ent = new Entidades();
                    sql+= " ETG_ID_SEG_CON_ESP = ? AND ";
                    valores.add(ent.obtenerIdEntidadGestora(etgColeProt));
                }
                
                // CAM_CCAA_PFS_IND_CONF chooses the IS_MEVA_TUTO call: S and N pass that flag,
                // while any other value, including null or empty, uses the one-argument form.
                if(StringUtils.areStringsEqual(lesMeuesTutoritzades,"S")){
                    if(StringUtils.areStringsEqual(persProt,"S")){
                        sql+= " PKG_PERS.IS_MEVA_TUTO(PER_COD,'S')='true' AND ";
                    }else if(StringUtils.areStringsEqual(persProt,"N")){
                        sql+= " PKG_PERS.IS_MEVA_TUTO(PER_COD,'N')='true' AND ";
                    } else{
                        sql+= " PKG_PERS.IS_MEVA_TUTO(PER_COD)='true' AND ";
                    }
                }
                
                //Elimino el ultimo AND
                sql= sql.substring(0,sql.length()-4);
                // The substring above cut the last four characters, the "AND " of the final part.
                // With only the group code, " PER_COL_CON_ESP = ? AND " becomes " PER_COL_CON_ESP
                // = ? " before the closing parenthesis is appended.
                sql+=")";
                // Inserting the SQL at index 0 gives the {fragment, params...} layout that the
                // filter expects, e.g. {sql, groupCode, entityId}.
                valores.add(0, sql);
                                
                // _FILTRO_ carries a free-form condition instead of a column key.
                filtro.put("_FILTRO_", valores.toArray());
            }
            
            //filtro adicional per CCAA -> pot ser S, N o buit
            if (!StringUtils.areStringsEqual(lesMeuesTutoritzades,"S") && StringUtils.isNotEmpty(persProt)){
                // The direct CCAA condition is skipped when S was requested, since that value then
                // only selects the IS_MEVA_TUTO form inside the subquery; an empty value adds no
                // condition.
                filtro.put("CCAA_PER_IND_CON", new Object[] {" = ?", persProt});
            }
            if(logger.isDebugEnabled()) logger.debug("Filtro final::"+filtro);

            // Uses the tutor-specific automatic-message query, unlike the Gestor variant.
            datos.put("NUEVOS", entidad.getMensajesAutomaticosTutor(filtro, 0, 0, isu));

            // MENSAJES MODIFICADOS
            if (fecha != null)
            {
                List lModificados = new ArrayList();
                filtro.clear();
                // Messages of the area read since the timestamp or treated since it, expressed as
                // one OR condition. Its four parameters follow placeholder order: area, fecha,
                // area, fecha.
                filtro.put("_FILTRO_", new Object[] {"((SMP_ARE = ? AND SMS_FEC_LEC >= ?) OR (SMP_ARE = ? AND SMS_FEC_TRA >= ?))", area, fecha, area, fecha});
                   
                // A null result is tolerated; MODIFICADOS is then an empty list rather than null.
                List lTratados = entidad.getMensajesAutomaticosTutor(filtro, 0, 0, isu);
                if(lTratados!=null)
                    lModificados.addAll(lTratados);
                datos.put("MODIFICADOS", lModificados);
            }

            // MENSAJES BORRADOS
            if (fecha != null)
            {
                // Deleted-since query, again scoped to the area.
                filtro.clear();
                filtro.put("CAM_AGE_SMS_FEC_BOR_REC", new Object[] {" >= ?", fecha});
                filtro.put("CAM_AGE_SMP_ARE", new Object[] {" = ?", area});
                datos.put("BORRADOS", entidad.getMensajesAutomaticosTutor(filtro, 0, 0, isu));
            }
            ia.addDatos(datos);
            entidad.remove();

        } catch (Exception e)
        {
            if (logger.isDebugEnabled())
                logger.debug("procesarLeerMensajeAutRecibidosTutor: " + e.getMessage());
            try
            {
                entidad.remove();
            } catch (Exception e2)
            {
                if (logger.isDebugEnabled())
                    logger.debug(this.getClass().getName() + "| " + e2.getMessage());
            }
            // Any failure, whether building the filter, converting the entity or querying, reports
            // ERAGE0005 with no data added.
            ia.getMapaMsgErrores().addError("ERAGE0005");
        }
        ia.setModulo(iip.getModulo());
        ia.setProceso(iip.getProceso());
        return ia;
    }

    /**
     * Reads automatic messages of one area whose recipient type is not 06, within the same date
     * window rules as the manual Gestor reader. Only NUEVOS and the effective FECINIT and FECFIN
     * are returned.
     */
    private InterfaceInfoProceso procesarLeerMensajeAutRecibidosGestor()
    {
        if (logger.isDebugEnabled())
            logger.debug("procesarLeerMensajeAutRecibidos");
        InfoProceso ia = new InfoProceso(isu);
        EJBAgenda entidad = null;
        try
        {
            entidad = getAgenda();
            Map campos = (Map) iip.getDatos(0);
            String fecInit = (String) campos.get("fecInit");
            String fecFin = (String) campos.get("fecFin");

            String area = (String) campos.get("area");
            String estLectura = (String) campos.get("CAM_AGE_SMS_EST_LEC");
            String tratado = (String) campos.get("CAM_AGE_SMS_TRA_ENV");
            String coleProt = (String) campos.get("CAM_PFS_COD_COL_PRO");
            String etgColeProt = (String) campos.get("CAM_SEG_ETG_COD");

            if (logger.isDebugEnabled())
                logger.debug("Obteniendo mensajes automaticos- filtro:" + campos);

            HashMap filtro = new HashMap();
            Map datos = new HashMap();
            // Area is always bound, even when absent from the request.
            filtro.put("CAM_AGE_SMP_ARE", new Object[] {" = ?", area});

            filtro.put("CAM_AGE_SMS_FEC_BOR_REC", " IS NULL");

            // Same validation as the manual reader: both dates or none, end plus one day must be
            // after the start, and otherwise ERAGE0032.
            if (fecInit != null && fecFin != null)
            {
                Fecha fechaIni = new Fecha(fecInit);
                Fecha fechaFin = new Fecha(fecFin);
                // The extra day makes the between range include the whole end date.
                fechaFin.sumaDias(1);
                int num_dif = fechaFin.comparaFechas(fechaIni);
                if (num_dif <= 0)
                    throw new FechaException("fechas de busqueda introducidas incoherentes: fecha fin "+fecFin+" inferior a fecha de inicio "+fecInit);

                filtro.put("CAM_AGE_SMS_FEC_ENV", " between " + fechaIni.fechaCorta2Query() + " AND " + fechaFin.fechaCorta2Query());
                datos.put("FECINIT", fecInit);
                datos.put("FECFIN", fecFin);
            } else
            {
                if (fecInit != null || fecFin != null)
                    throw new FechaException("falta rellenar una de las fechas");

                // Without dates the window starts today and FECFIN repeats today's date.
                Fecha fHoy = new Fecha();
                fecInit = fHoy.getFechaCorta();
                filtro.put("CAM_AGE_SMS_FEC_ENV", " >= " + fHoy.fechaCorta2Query());
                datos.put("FECINIT", fecInit);
                datos.put("FECFIN", fecInit);
            }
            if (estLectura != null)
                filtro.put("CAM_AGE_SMS_EST_LEC", estLectura);
            if (tratado != null)
                filtro.put("CAM_AGE_SMS_TRA_ENV", tratado);
            // Excludes type 06, which procesarLeerMensajeAutRecibidosTutor handles.
            filtro.put("CAM_AGE_SMS_TIP_DES", " <> 06");

            // Uses a different person view than the Tutor variant, and binds the entity code as
            // given.
            String sql = " PER_COD in (SELECT PER_COD FROM API_PERS_COND_ESPE_INT WHERE ";
            List valores = new ArrayList();
            if (coleProt != null)
            {
                sql += " PER_COL_CON_ESP = ?";
                valores.add(coleProt);
            }
            if (etgColeProt != null)
            {
                // AND is inserted only when a group code was already appended, so with only the
                // entity code the condition starts directly with ETG_ID_SEG_CON_ESP.
                sql = coleProt != null ? sql + " AND " : sql;
                sql += " ETG_ID_SEG_CON_ESP = ?";
                valores.add(etgColeProt);
            }

            // The parenthesis is always appended, but the subquery is only used when at least one
            // code is present.
            sql += ")";
            valores.add(0, sql);
            // With neither code, the built SQL is discarded and no person condition applies.
            if (coleProt != null || etgColeProt != null)
                filtro.put("_FILTRO_", valores.toArray());

            if (logger.isDebugEnabled())
                logger.debug("Filtro final::" + filtro);

            // Non-tutor automatic messages come from getMensajesAutomaticos rather than
            // getMensajesAutomaticosTutor.
            datos.put("NUEVOS", entidad.getMensajesAutomaticos(filtro, 0, 0, isu));
            ia.addDatos(datos);
            entidad.remove();

        } catch (FechaException fe)
        {
            if (logger.isDebugEnabled())
                logger.debug("procesarLeerMensajeAutRecibidos: " + fe.getMessage());
            try
            {
                entidad.remove();
            } catch (Exception fe2)
            {
                if (logger.isDebugEnabled())
                    logger.debug(this.getClass().getName() + "| " + fe2.getMessage());
            }
            ia.getMapaMsgErrores().addError("ERAGE0032");
        } catch (Exception e)
        {
            if (logger.isDebugEnabled())
                logger.debug("procesarLeerMensajeAutRecibidosGestor: " + e.getMessage());
            try
            {
                entidad.remove();
            } catch (Exception e2)
            {
                if (logger.isDebugEnabled())
                    logger.debug(this.getClass().getName() + "| " + e2.getMessage());
            }
            // Non-date failures use ERAGE0005, the same as the Tutor automatic reader.
            ia.getMapaMsgErrores().addError("ERAGE0005");
        }
        ia.setModulo(iip.getModulo());
        ia.setProceso(iip.getProceso());
        return ia;
    }

    /**
     * Deletes each listed message id from the folder named by carpeta, one agenda call per id.
     */
    private InterfaceInfoProceso procesarBorrarMensajes()
    {
        InfoProceso ip = new InfoProceso(isu);
        EJBAgenda entidad = null;
        try
        {
            entidad = getAgenda();
            Map mapa = (Map) iip.getDatos(0);
            // LISTA holds ids as strings; an empty list makes no agenda calls and returns with no
            // error.
            List lMensajes = (List) mapa.get("LISTA");
            String carpeta = (String) mapa.get("carpeta");

            if (Debug.isMensajeEnabled())
                Debug.mensaje(this, "Mensajes a borrar:" + carpeta + " ids:", lMensajes);

            int i = 0;
            BigDecimal iden = null;
            // Deletions are not grouped: if one id fails, earlier ids stay deleted, later ones are
            // skipped, and ERAGE0001 is reported.
            while (i < lMensajes.size())
            {
                // A non-numeric id raises NumberFormatException, handled as a failure.
                iden = new BigDecimal((String) lMensajes.get(i));
                if (Debug.isMensajeEnabled())
                    Debug.mensaje(this, "Borrando mensaje:" + iden);
                // general and any unrecognized folder delete as received messages,
                // mensajesenviados deletes as sent, and CAM_AGE_CARP_MSJ_AUT makes no call at all.
                // A null carpeta throws on the first id.
                if (carpeta.equals("general"))
                    iden = entidad.borrarMensajeRecibido(iden, isu);
                else if (carpeta.equals("mensajesenviados"))
                    iden = entidad.borrarMensajeEnviado(iden, isu);
                else if (!carpeta.equals("CAM_AGE_CARP_MSJ_AUT"))
                    iden = entidad.borrarMensajeRecibido(iden, isu);
                if (Debug.isMensajeEnabled())
                    Debug.mensaje(this, "Mensaje " + carpeta + " borrado:" + iden);
                i++;
            }
            // Only reached after every id was processed.
            entidad.remove();

        } catch (Exception e)
        {
            Debug.error(this, e);
            try
            {
                entidad.remove();
            } catch (Exception e2)
            {
                if (logger.isDebugEnabled())
                    logger.debug(this.getClass().getName() + "| " + e2.getMessage());
            }
            // Single error code for any deletion failure, without indicating which id failed.
            ip.getMapaMsgErrores().addError("ERAGE0001");
        }
        ip.setModulo(iip.getModulo());
        ip.setProceso(iip.getProceso());
        return ip;
    }

    /**
     * Converts the agenda's recipient map for a recipient type into a list of {CAM_AGE_DES_ID,
     * CAM_AGE_DES_NOM} rows. A null map is replaced by one catch-all row.
     */
    private InterfaceInfoProceso procesarGetDestinatarios()
    {
        Map mapa = null;
        EJBAgenda entidad = null;
        try
        {
            entidad = getAgenda();
            if (Debug.isMensajeEnabled())
                Debug.mensaje(this, "Obteniendo lista de destinatarios");
            Map m = (Map) iip.getDatos(0);
            String tipo = (String) m.get("CAM_AGE_SMS_TIP_DES");
            // The second argument is always an empty string here.
            mapa = entidad.getDestinatarios(tipo, "", isu);
            InfoProceso ia = new InfoProceso(isu);
            // Row order follows the returned map's key iteration order.
            if (mapa != null)
            {
                List ar = new ArrayList();

                // Each key becomes an id row whose name is that key's value; keys are cast to
                // String, so a non-string key fails the whole request.
                for (Iterator iterator = mapa.keySet().iterator(); iterator.hasNext();)
                {
                    Map hm = new HashMap();
                    String clave = (String) iterator.next();
                    hm.put("CAM_AGE_DES_ID", clave);
                    hm.put("CAM_AGE_DES_NOM", mapa.get(clave));
                    ar.add(hm);
                }
                ia.addDatos(ar);
            } else
            {
                // Fallback row with id 00 and action DEST_TODOS_AGE, so the caller can tell this
                // case apart from a real list.
                List ar = new ArrayList();
                HashMap hm = new HashMap();
                hm.put("CAM_AGE_DES_ID", "00");
                hm.put("CAM_AGE_DES_NOM", "TODAS LAS ENTIDADES");
                ar.add(hm);
                // Only this branch sets an action on the result.
                ia.setAccion("DEST_TODOS_AGE");
                ia.addDatos(ar);

            }
            if (Debug.isMensajeEnabled())
                Debug.mensaje(this, "RETORNO TIPO DESTINATARIOS:", ia);

            entidad.remove();
            ia.setModulo(iip.getModulo());
            ia.setProceso(iip.getProceso());
            return ia;
        } catch (Exception e)
        {
            Debug.error(this, e);
            try
            {
                entidad.remove();
            } catch (Exception e2)
            {
                if (logger.isDebugEnabled())
                    logger.debug(this.getClass().getName() + "| " + e2.getMessage());
            }
            // Unlike most handlers, a failure here returns null instead of an InfoProceso with an
            // error code.
            return null;
        }

    }

    /**
     * Sends one new manual message through the tutor or general send call, chosen by the message's
     * recipient type.
     */
    private InterfaceInfoProceso procesarNuevoMensaje()
    {
        // Procesa el envio de un nuevo mensaje manual
        InfoProceso ia = new InfoProceso(isu);
        EJBAgenda entidad = null;
        try
        {
            entidad = getAgenda();
            if (Debug.isMensajeEnabled())
                Debug.mensaje(this, "Procesando envio de Mensaje Manual");
            // Expects an InfoMensaje as first data element, not a Map as the reading handlers do.
            InfoMensaje im = (InfoMensaje) iip.getDatos(0);
            String tipoDes = im.getTipoDestinatarios();
            
            BigDecimal iden = null;
            // Type 06, compared ignoring case, goes to enviarMensajeTutor and every other type to
            // enviarMensaje. A null type throws and is reported as ERAGE0021.
            if (tipoDes.equalsIgnoreCase("06")){
                iden = entidad.enviarMensajeTutor(im, isu);
            }else{
                iden = entidad.enviarMensaje(im, isu);
            }
            // A null id from the agenda is treated as a failed send with ERAGE0002, distinct from
            // exceptions.
            if (iden == null)
                ia.getMapaMsgErrores().addError("ERAGE0002");
            entidad.remove();
        }catch(EJBAgendaException eAge)
        {
            Debug.error(this, eAge);
            try
            {
                entidad.remove();
            } catch (Exception e2)
            {
                if (logger.isDebugEnabled())
                    logger.debug(this.getClass().getName() + "| " + e2.getMessage());
            }
            // EJBAgendaException and other exceptions end with the same code; they are split only
            // in what is logged.
            ia.getMapaMsgErrores().addError("ERAGE0021");  
        } catch (Exception e)
        {
            Debug.error(this, e);
            try
            {
                entidad.remove();
            } catch (Exception e2)
            {
                if (logger.isDebugEnabled())
                    logger.debug(this.getClass().getName() + "| " + e2.getMessage());
            }
            // Generic failure also reports ERAGE0021.
            ia.getMapaMsgErrores().addError("ERAGE0021");
        }
        ia.setModulo(iip.getModulo());
        ia.setProceso(iip.getProceso());
        return ia;
    }

    /**
     * Lists undeleted sent manual messages of recipient type 06 as NUEVOS, plus sent messages
     * deleted since FEC_ULT_PET as BORRADOS.
     */
    private InterfaceInfoProceso procesarLeerMensajeEnviadoTutor()
    {
        // Procesa la lectura de mensajes enviados de acuerdo con los parametros de entrada.
        InfoProceso ia = new InfoProceso(isu);
        EJBAgenda entidad = null;
        try
        {
            entidad = getAgenda();
            HashMap campos = (HashMap) iip.getDatos(0);
            if (Debug.isMensajeEnabled())
                Debug.mensaje(this, "Obteniendo mensajes enviados filtro:", campos);
            Map datos = new HashMap();
            // FEC_ULT_PET only drives the BORRADOS query, while the NUEVOS lower bound comes from
            // CAM_AGE_SMS_FEC_ENV.
            String fecha = (String) campos.get("FEC_ULT_PET");
            String fec_env = (String) campos.get("CAM_AGE_SMS_FEC_ENV");
           
            HashMap filtro = new HashMap();
            // Sent-message filters use ME.-prefixed column keys, unlike the CAM_ keys used
            // elsewhere.
            filtro.put("ME.SMS_FEC_BOR", " IS NULL");
            if (fec_env != null)
                filtro.put("ME.SMS_FEC_ENV", new Object[] {" >= ?", fec_env});
            // Mixes a CAM_ key with the ME. keys; both are passed to getMensajesManualesEnviados
            // as they stand.
            filtro.put("CAM_AGE_SMS_TIP_DES", " = 06");
            
            datos.put("NUEVOS", entidad.getMensajesManualesEnviados(filtro, 0, 0, isu));
            // BORRADOS is only present when a timestamp is given; the cleared filter drops the
            // type condition.
            if (fecha != null)
            {
                filtro.clear();
                filtro.put("ME.SMS_FEC_BOR", new Object[] {" >= ?", fecha});
                ArrayList ab = entidad.getMensajesManualesEnviados(filtro, 0, 0, isu);
                datos.put("BORRADOS", ab);
            }
            ia.addDatos(datos);
        } catch (Exception e)
        {
            if (logger.isDebugEnabled())
                logger.debug("procesarLeerMensajeEnviadoTutor: " + e.getMessage());
            // Any failure yields ERAGE0033 with no data.
            ia.getMapaMsgErrores().addError("ERAGE0033");
        } finally
        {
            // Here the agenda is released in finally, so it happens on both success and failure
            // paths.
            try
            {
                entidad.remove();
            } catch (Exception e2)
            {
                if (logger.isDebugEnabled())
                    logger.debug(CompMensajeManual.class.getName() + "| " + e2.getMessage());
            }
        }

        ia.setModulo(iip.getModulo());
        ia.setProceso(iip.getProceso());
        return ia;
    }

    /**
     * Lists undeleted sent manual messages whose recipient type is not 06, within the same fecInit
     * and fecFin window rules as the other Gestor readers, echoing the effective dates.
     */
    private InterfaceInfoProceso procesarLeerMensajeEnviadoGestor()
    {
        // Procesa la lectura de mensajes enviados de acuerdo con los parametros de entrada.
        InfoProceso ia = new InfoProceso(isu);
        EJBAgenda entidad = null;
        try
        {
            entidad = getAgenda();
            HashMap campos = (HashMap) iip.getDatos(0);
            if (Debug.isMensajeEnabled())
                Debug.mensaje(this, "Obteniendo mensajes enviados filtro:", campos);
            Map datos = new HashMap();

            String fecInit = (String) campos.get("fecInit");
            String fecFin = (String) campos.get("fecFin");

            HashMap filtro = new HashMap();
            filtro.put("ME.SMS_FEC_BOR", " IS NULL");

            // Both dates are needed for a range; the end date gets one extra day so the whole end
            // day is included.
            if (fecInit != null && fecFin != null)
            {
                Fecha fechaIni = new Fecha(fecInit);
                Fecha fechaFin = new Fecha(fecFin);

                fechaFin.sumaDias(1);

                int num_dif = fechaFin.comparaFechas(fechaIni);
                if (num_dif <= 0)
                    throw new FechaException("fechas de busqueda introducidas incoherentes: fecha fin " + fecFin + " inferior a fecha de inicio " + fecInit);

                // Dates are inlined via fechaCorta2Query into a between fragment on the ME.
                // sent-date key.
                filtro.put("ME.SMS_FEC_ENV", " between " + fechaIni.fechaCorta2Query() + " AND " + fechaFin.fechaCorta2Query());
                datos.put("FECINIT", fecInit);
                datos.put("FECFIN", fecFin);
            } else
            {
                if (fecInit != null || fecFin != null)
                    throw new FechaException("falta rellenar una de las fechas");

                // Without dates, results start from today and both echoed dates are today.
                Fecha fHoy = new Fecha();
                fecInit = fHoy.getFechaCorta();
                filtro.put("ME.SMS_FEC_ENV", " >= " + fHoy.fechaCorta2Query());
                datos.put("FECINIT", fecInit);
                datos.put("FECFIN", fecInit);
            }
            // Type condition applied last, after the date window.
            filtro.put("CAM_AGE_SMS_TIP_DES", " <> 06");
            datos.put("NUEVOS", entidad.getMensajesManualesEnviados(filtro, 0, 0, isu));
            ia.addDatos(datos);
        } catch (FechaException fe)
        {
            if (logger.isDebugEnabled())
                logger.debug("procesarLeerMensajeAutRecibidos: " + fe.getMessage());
            try
            {
                entidad.remove();
            } catch (Exception fe2)
            {
                if (logger.isDebugEnabled())
                    logger.debug(this.getClass().getName() + "| " + fe2.getMessage());
            }
            // Date validation errors use ERAGE0032 like the other Gestor readers; the finally
            // block also runs after this catch.
            ia.getMapaMsgErrores().addError("ERAGE0032");
        } catch (Exception e)
        {
            if (logger.isDebugEnabled())
                logger.debug("procesarLeerMensajeEnviadoGestor: " + e.getMessage());
            ia.getMapaMsgErrores().addError("ERAGE0033");
        } finally
        {
            // Runs after success and after either catch.
            try
            {
                entidad.remove();
            } catch (Exception e2)
            {
                if (logger.isDebugEnabled())
                    logger.debug(CompMensajeManual.class.getName() + "| " + e2.getMessage());
            }
        }

        ia.setModulo(iip.getModulo());
        ia.setProceso(iip.getProceso());
        return ia;
    }

    /**
     * Fetches one attachment's bytes by message id and file name and returns them as the single
     * data element.
     */
    private InterfaceInfoProceso procesarGetFicheroAdj()
    {
        InfoProceso ia = new InfoProceso(isu);
        EJBAgenda entidad = null;
        try
        {
            entidad = getAgenda();
            if (Debug.isMensajeEnabled())
                Debug.mensaje(this, "Obteniendo fichero Adjunto");
            HashMap hm = (HashMap) iip.getDatos(0);
            // The id arrives as a string and is parsed to BigDecimal; a missing or non-numeric id
            // fails with ERAGE0004.
            BigDecimal iden = new BigDecimal((String) hm.get("CAM_AGE_SMS_IDE"));
            String nombre = (String) hm.get("CAM_AGE_FIC_NOM");
            // The byte array is added as returned, with no null check.
            byte[] b = entidad.getFicheroAdjunto(iden, nombre, isu);
            ia.addDatos(b);
            entidad.remove();
        } catch (Exception e)
        {
            Debug.error(this, e);
            try
            {
                entidad.remove();
            } catch (Exception e2)
            {
                if (logger.isDebugEnabled())
                    logger.debug(this.getClass().getName() + "| " + e2.getMessage());
            }
            // Any failure, including a bad id, reports ERAGE0004.
            ia.getMapaMsgErrores().addError("ERAGE0004");
        }

        ia.setModulo(iip.getModulo());
        ia.setProceso(iip.getProceso());
        return ia;
    }

    /**
     * Marks one message as treated or read according to the tipo parameter.
     */
    private InterfaceInfoProceso procesarModificarMensaje()
    {
        // Procesa la modificacion de mensajes manuales de acuerdo con los parametros de entrada.
        InfoProceso ia = new InfoProceso(isu);
        EJBAgenda entidad = null;
        try
        {
            entidad = getAgenda();
            if (Debug.isMensajeEnabled())
                Debug.mensaje(this, "Modificando mensaje");
            HashMap hm = (HashMap) iip.getDatos(0);
            String tipo = (String) hm.get("tipo");
            BigDecimal iden = new BigDecimal((String) hm.get("CAM_AGE_SMS_IDE"));
            // Only TRATADO and LEIDO trigger agenda calls; a null tipo throws and reports
            // ERAGE0006.
            if (tipo.equals("TRATADO"))
                entidad.mensajeTratado(iden, isu);
            else if (tipo.equals("LEIDO"))
                entidad.mensajeLeido(iden, isu);
            else
            {
                // An unknown type is only logged: no agenda call, no error code, and the response
                // looks like a success.
                Debug.mensaje(this, "Tipo de modificación de mensaje no válido:" + tipo);
            }
            entidad.remove();
        } catch (Exception e)
        {
            Debug.error(this, e);
            try
            {
                entidad.remove();
            } catch (Exception e2)
            {
                if (logger.isDebugEnabled())
                    logger.debug(this.getClass().getName() + "| " + e2.getMessage());
            }
            // Parse and agenda failures share this code.
            ia.getMapaMsgErrores().addError("ERAGE0006");
        }

        ia.setModulo(iip.getModulo());
        ia.setProceso(iip.getProceso());
        return ia;
    }

    /**
     * Each call returns an agenda from the factory; every handler is responsible for calling
     * remove() on what it gets.
     */
    private EJBAgenda getAgenda() throws Exception
    {
        return FactoriaAgenda.getAgendaEntidad();
    }

    /**
     * Returns the agenda's tutor list with an empty filter, substituting an empty list for null so
     * callers always receive a list on success.
     */
    private InterfaceInfoProceso procesarGetTutores(){
        InfoProceso ia = new InfoProceso(isu);
        EJBAgenda entidad = null;
        try{
            entidad = getAgenda();
            Map campos = (Map) iip.getDatos(0);
                        
            if(logger.isDebugEnabled()) logger.debug("Obteniendo tutores ");
            // The tutor query receives a new empty filter; the request parameters do not restrict
            // it.
            ArrayList res = entidad.getTutores(new HashMap(), isu);            
            if(logger.isDebugEnabled()) logger.debug("La lista de tutores es "+res);
            // Null from the agenda becomes an empty ArrayList.
            ia.addDatos(res==null?new ArrayList():res);
            
            entidad.remove();
        }catch(Exception e){
            if(logger.isDebugEnabled())logger.error(e);
            try
            {
            entidad.remove();
            } catch (Exception e2)
            {
            if (logger.isDebugEnabled())
            logger.debug(this.getClass().getName() + "| " + e2.getMessage());
            }
            // Failures report ERAGE0005, the same code as the automatic-message readers.
            ia.getMapaMsgErrores().addError("ERAGE0005");
        } 

        ia.setModulo(iip.getModulo());
        ia.setProceso(iip.getProceso());        
        return ia; 
    }
}
