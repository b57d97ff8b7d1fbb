/*
 * Serves requests on start-of-connection messages. realizaAccion reads the process code from the
 * request and sends it to one of five handlers: list messages, list recipients, insert, update or
 * delete. Each handler copies the first data map of the request, takes its own agenda instance and
 * calls one agenda method. It puts the result into a new InfoProceso for the same session and then
 * releases the instance. Both fields must be set through the two-argument constructor first; with
 * the no-argument constructor, realizaAccion hits a NullPointerException, logs it and returns
 * null.
 */
package net.zalritra.age.comp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.EJBAgenda.EJBAgenda;
import net.intermediacion.agenda.FactoriaAgenda;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoProceso;

public class CompMantMic implements InterfaceAcciones {
    /**
     * The request being served; its process code, action, module and data map drive every handler.
     */
    InterfaceInfoProceso iip;
    /**
     * Session of the caller, passed to every agenda call and used to build each reply.
     */
    InterfaceSesionUsuario isu;

    public CompMantMic() {
    }

    public CompMantMic( InterfaceInfoProceso iip, InterfaceSesionUsuario isu ) {
        this.iip = iip;    //InfoProceso
        this.isu = isu;    // usuario autentificado
    }

    /**
     * Returns null for an unknown or null process code, or for any exception thrown outside the
     * handlers; each handler catches its own failures and still returns a reply.
     */
    public InterfaceInfoProceso realizaAccion() {
        InterfaceInfoProceso retInfoProc = null;
        try {
            String cmd = iip.getProceso();

            if ( cmd.equals("MANT_MIC") ) {
                // Within MANT_MIC, only the action GET_DEST_MIC selects the recipient list; any
                // other action lists the messages.
                if ( iip.getAccion().equals("GET_DEST_MIC") )
                    retInfoProc = getDestinatarios();
                else
                    retInfoProc = getMensajesMic();
            }
            else if ( cmd.equals("ALTA_MIC") )
                retInfoProc = insertarMic();
            else if ( cmd.equals("MODI_MIC") )
                retInfoProc = actualizarMic();
            else if ( cmd.equals("BORR_MIC") )
                retInfoProc = eliminarMic();

            return retInfoProc;
        }

        catch( Exception e ) {
            Debug.error( e );
            return null;
        }
    }

    /**
     * Lists the messages that match the input map. On failure the reply has no data and, unlike
     * insert, update and delete, carries no error code.
     */
    private InterfaceInfoProceso getMensajesMic() {
        if( Debug.isMensajeEnabled() )
            Debug.mensaje( "START InterfaceInfoProceso getMensajesMic()" );

        ArrayList alMIC = null;
        InfoProceso retInfoProc = new InfoProceso( isu );

        EJBAgenda entidad = null;
        try {
            entidad = getAgenda();
            // The cast fails if the first data item is not a Map; the copy keeps the agenda call
            // away from the request's own map.
            HashMap hmDatos = new HashMap(( Map ) iip.getDatos(0) );
            if ( Debug.isMensajeEnabled() )
                Debug.mensaje( "Entrada: ", hmDatos );

            // Cargar los mic
            alMIC = entidad.getMensajesInicioConexion( hmDatos, 0, 0, isu );

            if ( Debug.isMensajeEnabled() )
                Debug.mensaje( "Retorno: ", alMIC );

            retInfoProc.addDatos( alMIC );

            // Called only after the data is added. If remove itself throws, the catch block calls
            // remove once more and ignores a second failure.
            entidad.remove();
        }
        catch ( Exception e ) {
            Debug.error( this, e );
            Debug.mensaje( this, "Proceso obtener Mensajes Inicio Conexi\u00f3n" );
            try { if ( entidad != null ) entidad.remove(); } catch ( Exception re ) {}
        }

        if ( Debug.isMensajeEnabled() )
            Debug.mensaje( "END InterfaceInfoProceso getMensajesMic()" );

        // Runs on both success and failure, so every reply names the module and process of the
        // request.
        retInfoProc.setModulo( this.iip.getModulo() );
        retInfoProc.setProceso( this.iip.getProceso() );

        return retInfoProc;
    }

    /**
     * Looks up recipients for the type under CAM_AGE_SMI_TIP, passing an empty string as the
     * second argument; the map the agenda returns becomes the only data item.
     */
    private InterfaceInfoProceso getDestinatarios() {
        if( Debug.isMensajeEnabled() )
            Debug.mensaje( "START InterfaceInfoProceso getDestinatarios()" );

        HashMap hmDest = null;
        InfoProceso retInfoProc = new InfoProceso( isu );

        EJBAgenda entidad = null;
        try {
            entidad = getAgenda();
            HashMap hmDatos = new HashMap(( Map ) iip.getDatos(0) );
            if ( Debug.isMensajeEnabled() )
                Debug.mensaje( "Entrada: ", hmDatos );

            // Cargar la lista de destinatarios
            hmDest = entidad.getDestinatarios(( String ) hmDatos.get( "CAM_AGE_SMI_TIP" ), "", isu );

            if ( Debug.isMensajeEnabled() )
                Debug.mensaje( "Retorno: ", hmDest );

            retInfoProc.addDatos( hmDest );

            entidad.remove();
        }
        catch ( Exception e ) {
            Debug.error( this, e );
            Debug.mensaje( this, "Proceso obtener Destinatarios" );
            try { if ( entidad != null ) entidad.remove(); } catch ( Exception re ) {}
        }

        if ( Debug.isMensajeEnabled() )
            Debug.mensaje( "END InterfaceInfoProceso getDestinatarios()" );

        retInfoProc.setModulo( this.iip.getModulo() );
        retInfoProc.setProceso( this.iip.getProceso() );

        return retInfoProc;
    }

    /**
     * Creates a message from text, validity dates, recipient type and recipient list. The
     * BigDecimal the agenda returns becomes the only data item, and any exception adds ERADM0171.
     */
    private InterfaceInfoProceso insertarMic() {
        if( Debug.isMensajeEnabled() )
            Debug.mensaje( "START InterfaceInfoProceso insertarMic" );

        BigDecimal lbigdMic;
        InfoProceso retInfoProc = new InfoProceso( isu );

        EJBAgenda entidad = null;
        try {
            entidad = getAgenda();
            HashMap hmDatos = new HashMap(( Map ) iip.getDatos(0) );
            if ( Debug.isMensajeEnabled() )
                Debug.mensaje( "Entrada: ", hmDatos );

            // Obtener los datos
            String lstexto = ( String ) hmDatos.get( "CAM_AGE_SMI_TXT" );    // Texto del mensaje
            // An exception while reading either date aborts the insert, and the reply then carries
            // no data and error ERADM0171.
            Date ldateIni = new Fecha(( String ) hmDatos.get( "CAM_AGE_SMI_FEC_INI" ) ).fecha2Date();    // F. Inicio de validez
            Date ldateFin = new Fecha(( String ) hmDatos.get( "CAM_AGE_SMI_FEC_FIN" ) ).fecha2Date();    // F. Final de validez
            // A value that is not an ArrayList throws ClassCastException here; a missing key
            // passes null on to the agenda.
            ArrayList al = ( ArrayList ) hmDatos.get( "CAM_AGE_SMI_DEST" );    // Destinatarios
            String lstipoDest = ( String ) hmDatos.get( "CAM_AGE_SMI_TIP" );    // Tipo de destinatario

            // Grabar el mic
            lbigdMic = entidad.altaMensajeInicioConexion( lstexto, ldateIni, ldateFin, lstipoDest, al, isu );

            if ( Debug.isMensajeEnabled() )
                Debug.mensaje( "Retorno: ", lbigdMic );

            retInfoProc.addDatos( lbigdMic );

            entidad.remove();
        }
        catch ( Exception e ) {
            Debug.error( this, e );
            Debug.mensaje( this, "Proceso insertar Mic" );
            // The error is added after logging, so the caller sees a failed insert even though the
            // handler itself returns normally.
            retInfoProc.getMapaMsgErrores().addError( "ERADM0171" );
            try { if ( entidad != null ) entidad.remove(); } catch ( Exception re ) {}
        }

        if ( Debug.isMensajeEnabled() )
            Debug.mensaje( "END InterfaceInfoProceso insertarMic()" );

        retInfoProc.setModulo( this.iip.getModulo() );
        retInfoProc.setProceso( this.iip.getProceso() );

        return retInfoProc;
    }

    /**
     * Updates the message whose identifier is in CAM_AGE_SMI_ID, reading the same fields as the
     * insert; any failure adds ERADM0172.
     */
    private InterfaceInfoProceso actualizarMic() {
        if( Debug.isMensajeEnabled() )
            Debug.mensaje( "START InterfaceInfoProceso actualizarMic" );

        BigDecimal lbigdMic;
        InfoProceso retInfoProc = new InfoProceso( isu );

        EJBAgenda entidad = null;
        try {
            entidad = getAgenda();
            HashMap hmDatos = new HashMap(( Map ) iip.getDatos(0) );
            if ( Debug.isMensajeEnabled() )
                Debug.mensaje( "Entrada: ", hmDatos );

            // Obtener los datos
            String lstexto = ( String ) hmDatos.get( "CAM_AGE_SMI_TXT" );
            // The identifier must be a decimal string. Null or non-numeric text throws here and
            // the update is skipped with error ERADM0172.
            lbigdMic = new BigDecimal(( String ) hmDatos.get( "CAM_AGE_SMI_ID" ) );
            Date ldateIni = new Fecha(( String ) hmDatos.get( "CAM_AGE_SMI_FEC_INI" ) ).fecha2Date();
            Date ldateFin = new Fecha(( String ) hmDatos.get( "CAM_AGE_SMI_FEC_FIN" ) ).fecha2Date();
            ArrayList al = ( ArrayList ) hmDatos.get( "CAM_AGE_SMI_DEST" );
            String lstipoDest = ( String ) hmDatos.get( "CAM_AGE_SMI_TIP" );

            // Actualizar el Mic
            lbigdMic = entidad.modMensajeInicioConexion( lbigdMic, lstexto, ldateIni, ldateFin, lstipoDest, al, isu );

            // lbigdMic now holds the value returned by the update, not the parsed identifier, and
            // that value is what the reply carries.
            if ( Debug.isMensajeEnabled() )
                Debug.mensaje( "Retorno: ", lbigdMic );

            retInfoProc.addDatos( lbigdMic );

            entidad.remove();
        }
        catch ( Exception e ) {
            Debug.error( this, e );
            Debug.mensaje( this, "Proceso actualizar Mic" );
            retInfoProc.getMapaMsgErrores().addError( "ERADM0172" );
            try { if ( entidad != null ) entidad.remove(); } catch ( Exception re ) {}
        }

        if ( Debug.isMensajeEnabled() )
            Debug.mensaje( "END InterfaceInfoProceso actualizarMic()" );

        retInfoProc.setModulo( this.iip.getModulo() );
        retInfoProc.setProceso( this.iip.getProceso() );

        return retInfoProc;
    }

    /**
     * Deletes a message by identifier; for example, CAM_AGE_SMI_ID "42" becomes BigDecimal 42
     * before the call. A missing or non-numeric identifier, or an agenda failure, adds ERADM0173.
     */
    private InterfaceInfoProceso eliminarMic() {
        if( Debug.isMensajeEnabled() )
            Debug.mensaje( "START InterfaceInfoProceso eliminarMic()" );

        BigDecimal lbigdMic;
        InfoProceso retInfoProc = new InfoProceso( isu );

        EJBAgenda entidad = null;
        try {
            entidad = getAgenda();
            HashMap hmDatos = new HashMap(( Map ) iip.getDatos(0) );
            if ( Debug.isMensajeEnabled() )
                Debug.mensaje( "Entrada: ", hmDatos );

            // Eliminar el mic
            lbigdMic = new BigDecimal(( String ) hmDatos.get( "CAM_AGE_SMI_ID" ) );
            lbigdMic = entidad.borrarMensajeInicioConexion( lbigdMic, isu );

            if ( Debug.isMensajeEnabled() )
                Debug.mensaje( "Retorno: ", lbigdMic );

            // The reply carries the value returned by the delete call, which replaces the parsed
            // identifier.
            retInfoProc.addDatos( lbigdMic );

            entidad.remove();
        }
        catch ( Exception e ) {
            Debug.error( this, e );
            Debug.mensaje( this, "Proceso eliminar Mic" );
            retInfoProc.getMapaMsgErrores().addError( "ERADM0173" );
            try { if ( entidad != null ) entidad.remove(); } catch ( Exception re ) {}
        }

        if ( Debug.isMensajeEnabled() )
            Debug.mensaje( "END InterfaceInfoProceso eliminarMic()" );

        retInfoProc.setModulo( this.iip.getModulo() );
        retInfoProc.setProceso( this.iip.getProceso() );

        return retInfoProc;
    }

    /**
     * Every handler takes a fresh agenda instance from the factory and calls remove() on it, also
     * after a failure.
     */
    private EJBAgenda getAgenda() throws Exception {
        // A factory failure reaches the calling handler's catch with entidad still null, so no
        // remove is attempted.
        return FactoriaAgenda.getAgendaEntidad();
    }
}
