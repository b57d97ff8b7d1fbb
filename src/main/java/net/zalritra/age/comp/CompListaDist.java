/*
 * Handles distribution-list requests for the agenda. realizaAccion picks a handler from the
 * request's process code, and for CONF_LST also from its action. Each handler gets its own
 * EJBAgenda from the factory and reads only the first data map of the request. It calls one remote
 * method, then removes the bean in a finally block. It returns a new InfoProceso stamped with the
 * request's module and process. Failures are logged and turned into message codes instead of being
 * thrown.
 */
package net.zalritra.age.comp;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceAgenda;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.EJBAgenda.EJBAgenda;
import net.intermediacion.agenda.FactoriaAgenda;
import net.obj.InfoProceso;

/**
 * Componente servidor para la resoluci&oacute;n de las acciones del proceso de Agenda de Mensajes.
 *
 */
public class CompListaDist implements InterfaceAgenda,InterfaceAcciones
{

    /**
     * Incoming request; handlers read only getDatos(0), process, action and module from it.
     */
    InterfaceInfoProceso iip;
    InterfaceSesionUsuario isu;

    /**
     * Constructor de la clase.
     * @param pIip is Objeto iip
     * @param pIsu is Usuario logado
     */
    public CompListaDist(InterfaceInfoProceso pIip, InterfaceSesionUsuario pIsu) {
       iip=pIip;
       isu=pIsu;
    }

    /**
     * Llama a un m&eacute;todo u otro en funci&oacute;n del proceso del objeto iip.
     * @return InterfaceInfoProceso con los datos pedidos tras procesar el proceso propuesto.
     */
    public InterfaceInfoProceso realizaAccion(){
        InterfaceInfoProceso retorno=null;
        try{
            // An unknown process code leaves retorno null. A null code throws, the catch below
            // logs it, and null is returned as well.
            String cmd=iip.getProceso();
            if(cmd.equals("CONF_LST")){
                // Any CONF_LST action other than LEER_ENTIDADES_DISP falls through to reading
                // lists.
                if(iip.getAccion().equals("LEER_ENTIDADES_DISP")){
                    retorno=procesaLeerEntidades();
                } else {
                    retorno=procesaLeerLista();
                }
            } else if(cmd.equals("ALTA_LST")){
                retorno=procesaAltaLista();
            } else if(cmd.equals("MODI_LST")){
                retorno=procesaModificarLista();
            } else if(cmd.equals("BORR_LST")){
                retorno=procesaEliminarLista();
            }
        }catch(Exception e){
            Debug.error(this,e);
        }
         return retorno;
    }

    /**
     * Trae los datos de una lista
     * @return InfoProceso con los datos pedidos de la Lista
     */
    private InfoProceso procesaLeerLista() {
        InfoProceso retorno =new InfoProceso(isu);
        EJBAgenda entidad = null;
        try {
            entidad=getAgenda();
            // The request map is copied so the filter added next does not change the caller's
            // data.
            HashMap hmDatos=new HashMap((Map)   iip.getDatos(0));
            // Restricts the query to the session's managing entity; the value carries its own
            // operator and quotes, so an id of 12 becomes "= '12'".
            hmDatos.put("CAM_AGE_ETG_IDE","= '"+isu.getIdEntidadGestora().toString()+"'");
            ArrayList ar = entidad.getListasDistribucion(hmDatos, 0, 0,isu);
            // If the query fails, no data and no error code are added, so the caller gets an empty
            // response.
            retorno.addDatos(ar);
        }catch (Exception e) {
            Debug.error(this,e);
        } finally {
            // Exceptions from remove are swallowed so that releasing the bean cannot replace the
            // result already built.
            try { if (entidad!=null) entidad.remove();} catch (Exception re) {}
        }
        // Set outside the try, so failed responses still carry the module and process of the
        // request.
        retorno.setModulo(iip.getModulo());
        retorno.setProceso(iip.getProceso());
        return retorno;
    }

    /**
     * Da de alta una nueva lista con los datos pertinentes
     */
    private InfoProceso procesaAltaLista() {
        EJBAgenda entidad = null;
        InfoProceso retorno=new InfoProceso(isu);
        try {
            entidad=getAgenda();
            HashMap hmDatos=new HashMap((Map) iip.getDatos(0));
            String desc =(String) hmDatos.get("CAM_AGE_LIS_DES");
            // Components must be an ArrayList under this key; any other type causes a
            // ClassCastException, which ends in ERAGE0007.
            ArrayList componentes=(ArrayList) hmDatos.get("SEG_MENS_LIST_DIST_DETA");
            entidad.altaListaDistribucion(desc,componentes,isu);

        } catch (Exception e) {
            Debug.error(this,e);
            retorno.getMapaMsgErrores().addError("ERAGE0007");
        } finally {
            try { if (entidad!=null) entidad.remove();} catch (Exception re) {}
        }
        retorno.setModulo(iip.getModulo());
        retorno.setProceso(iip.getProceso());
        return retorno;
    }
    /**
     * Elimina una lista con los datos pertinentes
     */
    private InfoProceso procesaEliminarLista() {
      InfoProceso retorno=new InfoProceso(isu);
        EJBAgenda entidad = null;
        try {
            entidad=getAgenda();
            HashMap hmDatos=new HashMap((Map) iip.getDatos(0));
            // Here the id arrives as a String and is parsed, so a value like "abc" throws
            // NumberFormatException and yields ERAGE0008.
            BigDecimal lis_id= new BigDecimal((String)hmDatos.get("CAM_AGE_LIS_IDE"));
            entidad.borrarListaDistribucion(lis_id,isu);
        }catch (Exception e) {
            Debug.error(this,e);
            retorno.getMapaMsgErrores().addError("ERAGE0008");
        }
        finally {
            try { if (entidad!=null) entidad.remove();} catch (Exception re) {}
        }
        retorno.setModulo(iip.getModulo());
        retorno.setProceso(iip.getProceso());
        return retorno;
    }
    /**
     * Actualiza una lista con los datos pertinentes
     */
    private InfoProceso procesaModificarLista() {
        EJBAgenda entidad = null;
        InfoProceso retorno=new InfoProceso(isu);
        try {
            entidad=getAgenda();
            HashMap hmDatos=new HashMap((Map) iip.getDatos(0));
            String desc =(String) hmDatos.get("CAM_AGE_LIS_DES");
            ArrayList componentes=(ArrayList) hmDatos.get("SEG_MENS_LIST_DIST_DETA");
            // Unlike deletion, modification expects the id to be a BigDecimal already; a String
            // here causes a ClassCastException and ERAGE0009.
            BigDecimal idLista=(BigDecimal) hmDatos.get("CAM_AGE_LIS_IDE");
            entidad.modListaDistribucion(idLista,desc,componentes,isu);
        } catch (Exception e) {
            Debug.error(this,e);
            retorno.getMapaMsgErrores().addError("ERAGE0009");
        } finally {
            try { if (entidad!=null) entidad.remove();} catch (Exception re) {}
        }
        retorno.setModulo(iip.getModulo());
        retorno.setProceso(iip.getProceso());
        return retorno;
    }

    /**
     * Método que llama a la factoría de agenda para que trate los entidades
     */
    private InfoProceso procesaLeerEntidades() {
        InfoProceso retorno=new InfoProceso(isu);
        EJBAgenda entidad = null;
        try{
            entidad=getAgenda();
            HashMap hmDatos=new HashMap((Map)   iip.getDatos(0));
            ArrayList ar=entidad.getEntidadesTipoSubtipo(hmDatos, 0,0,isu);
            retorno.addDatos(ar);
        }catch(RemoteException ageEx){
            Debug.error(this,ageEx);
            retorno.getMapaMsgInformativos().addError("IRAGE0000");
        }
        catch(Exception e){
            Debug.error(this,e);
            retorno.getMapaMsgErrores().addError("ERAGE0010");
        }finally {
            try { if (entidad!=null) entidad.remove();} catch (Exception re) {}
        }
        retorno.setModulo(iip.getModulo());
        retorno.setProceso(iip.getProceso());
        return retorno;
    }

    /**
     * Llama a la factoria de agenda para crear una agenda
     * @return EJBAgenda
     */
    private EJBAgenda getAgenda() throws Exception {
        // Each handler calls this once and owns the bean it gets, which it must remove in its
        // finally block.
        return FactoriaAgenda.getAgendaEntidad();
    }
}
