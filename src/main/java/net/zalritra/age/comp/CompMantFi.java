/*
 * Sends maintenance requests for informative files to list, create, update or delete operations,
 * chosen by the request's process code. Each operation gets an agenda bean from the factory,
 * copies the request's first data item as a map, and calls one bean method with the session. It
 * returns a new InfoProceso whose first data item is the bean's result, with module and process
 * copied from the request. The bean is released in a finally block. A failure is logged, and the
 * response then has no data.
 */
package net.zalritra.age.comp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.EJBAgenda.EJBAgenda;
import net.intermediacion.agenda.FactoriaAgenda;
import net.obj.InfoProceso;

/**
 * Mantenimiento de ficheros informativos por c&oacute;digo de proceso. Cada operaci&oacute;n lee su entrada
 * del primer mapa de datos de la petici&oacute;n; el contenido del fichero viaja en Base64.
 */
public class CompMantFi implements InterfaceAcciones {
    /**
     * The request being served: its process code picks the operation, and getDatos(0) gives the
     * input map.
     */
    InterfaceInfoProceso iip;
    InterfaceSesionUsuario isu;

    public CompMantFi() {
    }

    public CompMantFi( InterfaceInfoProceso iip, InterfaceSesionUsuario isu ) {
        this.iip = iip;    //InfoProceso
        this.isu = isu;    // usuario autentificado
    }

    /**
     * Un proceso desconocido devuelve null, igual que cualquier excepci&oacute;n.
     */
    public InterfaceInfoProceso realizaAccion() {
        InterfaceInfoProceso retInfoProc = null;
        try {
            String cmd = iip.getProceso();

            // The comparison is exact and case-sensitive, so a request with proceso MODI_FI goes
            // to actualizarFi, while modi_fi matches no branch.
            if ( cmd.equals("MANT_FI") )
                retInfoProc = getFicheros();
            else if ( cmd.equals("ALTA_FI") )
                retInfoProc = insertarFi();
            else if ( cmd.equals("MODI_FI") )
                retInfoProc = actualizarFi();
            else if ( cmd.equals("BORR_FI") )
                retInfoProc = eliminarFi();

            return retInfoProc;
        }

        catch( Exception e ) {
            Debug.error( e );
            return null;
        }
    }

    /**
     * Lista los ficheros que cumplen el filtro de la petici&oacute;n.
     */
    private InterfaceInfoProceso getFicheros() {
        if( Debug.isMensajeEnabled() )
            Debug.mensaje( "START InterfaceInfoProceso getFicheros()" );

        InfoProceso retInfoProc = new InfoProceso( isu );

        EJBAgenda entidad = null;
        try {
            entidad = getAgenda();
            // The request's map is copied into a new HashMap before use. A missing first item, or
            // one that is not a Map, throws here and is handled by the catch below.
            HashMap hmDatos = new HashMap(( Map ) iip.getDatos(0) );
            if ( Debug.isMensajeEnabled() )
                Debug.mensaje( "Entrada: ", hmDatos );

            // Cargar los ficheros
            ArrayList alFi = entidad.getFicherosInformativos( hmDatos, 0, 0, isu );

            if ( Debug.isMensajeEnabled() )
                Debug.mensaje( "Retorno: ", alFi );

            // The whole list becomes data item 0 of the response, and each row is read as a map
            // keyed by field names.
            retInfoProc.addDatos( alFi );
        }
        catch ( Exception e ) {
            Debug.error( this, e );
            Debug.mensaje( this, "Proceso obtener Ficheros Informativos" );
        }
        finally {
            // Releases the bean whether or not the call failed. An error while releasing is
            // swallowed, so it cannot replace the response being built.
            try { if ( entidad != null ) entidad.remove(); } catch ( Exception re ) {}
        }

        // Set after the try block, so even a failed operation echoes the request's module and
        // process.
        retInfoProc.setModulo( this.iip.getModulo() );
        retInfoProc.setProceso( this.iip.getProceso() );

        return retInfoProc;
    }

    /**
     * Crea un fichero con su nombre, descripci&oacute;n y contenido; el dato de la respuesta es su id.
     */
    private InterfaceInfoProceso insertarFi() {
        if( Debug.isMensajeEnabled() )
            Debug.mensaje( "START InterfaceInfoProceso insertarFi()" );

        InfoProceso retInfoProc = new InfoProceso( isu );

        EJBAgenda entidad = null;
        try {
            entidad = getAgenda();
            HashMap hmDatos = new HashMap(( Map ) iip.getDatos(0) );

            // Grabar el fichero
            BigDecimal lbigdFi = entidad.altaFicheroInformativo(( String ) hmDatos.get( "CAM_AGE_FI_NOM" ), ( String ) hmDatos.get( "CAM_AGE_FI_DES" ),
                    contenido( hmDatos ), isu );

            if ( Debug.isMensajeEnabled() )
                Debug.mensaje( "Retorno: ", lbigdFi );

            retInfoProc.addDatos( lbigdFi );
        }
        catch ( Exception e ) {
            Debug.error( this, e );
            Debug.mensaje( this, "Proceso insertar Fichero Informativo" );
        }
        finally {
            try { if ( entidad != null ) entidad.remove(); } catch ( Exception re ) {}
        }

        retInfoProc.setModulo( this.iip.getModulo() );
        retInfoProc.setProceso( this.iip.getProceso() );

        return retInfoProc;
    }

    /**
     * Los mismos campos que insertarFi m&aacute;s el id, como texto decimal.
     */
    private InterfaceInfoProceso actualizarFi() {
        if( Debug.isMensajeEnabled() )
            Debug.mensaje( "START InterfaceInfoProceso actualizarFi()" );

        InfoProceso retInfoProc = new InfoProceso( isu );

        EJBAgenda entidad = null;
        try {
            entidad = getAgenda();
            HashMap hmDatos = new HashMap(( Map ) iip.getDatos(0) );

            // Actualizar el fichero
            BigDecimal lbigdFi = new BigDecimal(( String ) hmDatos.get( "CAM_AGE_FI_IDE" ) );
            // The id arrives as decimal text: "42" becomes BigDecimal 42. The variable is then
            // overwritten with whatever the bean returns, and that value becomes the response
            // data.
            lbigdFi = entidad.modFicheroInformativo( lbigdFi, ( String ) hmDatos.get( "CAM_AGE_FI_NOM" ), ( String ) hmDatos.get( "CAM_AGE_FI_DES" ),
                    contenido( hmDatos ), isu );

            retInfoProc.addDatos( lbigdFi );
        }
        catch ( Exception e ) {
            Debug.error( this, e );
            Debug.mensaje( this, "Proceso actualizar Fichero Informativo" );
        }
        finally {
            try { if ( entidad != null ) entidad.remove(); } catch ( Exception re ) {}
        }

        retInfoProc.setModulo( this.iip.getModulo() );
        retInfoProc.setProceso( this.iip.getProceso() );

        return retInfoProc;
    }

    /**
     * Borra por id, como texto decimal.
     */
    private InterfaceInfoProceso eliminarFi() {
        if( Debug.isMensajeEnabled() )
            Debug.mensaje( "START InterfaceInfoProceso eliminarFi()" );

        InfoProceso retInfoProc = new InfoProceso( isu );

        EJBAgenda entidad = null;
        try {
            entidad = getAgenda();
            HashMap hmDatos = new HashMap(( Map ) iip.getDatos(0) );

            // Eliminar el fichero
            BigDecimal lbigdFi = new BigDecimal(( String ) hmDatos.get( "CAM_AGE_FI_IDE" ) );
            // Same id parsing as actualizarFi; text that is not a number throws
            // NumberFormatException, which lands in the catch.
            lbigdFi = entidad.borrarFicheroInformativo( lbigdFi, isu );

            retInfoProc.addDatos( lbigdFi );
        }
        catch ( Exception e ) {
            Debug.error( this, e );
            Debug.mensaje( this, "Proceso eliminar Fichero Informativo" );
        }
        finally {
            try { if ( entidad != null ) entidad.remove(); } catch ( Exception re ) {}
        }

        retInfoProc.setModulo( this.iip.getModulo() );
        retInfoProc.setProceso( this.iip.getProceso() );

        return retInfoProc;
    }

    /** Contenido del fichero, que llega en Base64. */
    private byte[] contenido( HashMap hmDatos ) {
        // If CAM_AGE_FI_CON is missing, decode receives null and throws. If it is not valid
        // Base64, decode throws IllegalArgumentException. Either way the calling operation's catch
        // handles it.
        return Base64.getDecoder().decode(( String ) hmDatos.get( "CAM_AGE_FI_CON" ) );
    }

    private EJBAgenda getAgenda() throws Exception {
        // Each operation takes a new bean, and that operation's finally block releases it.
        return FactoriaAgenda.getAgendaEntidad();
    }
}
