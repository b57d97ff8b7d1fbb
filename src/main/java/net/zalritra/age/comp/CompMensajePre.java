/*
 * Handles predefined messages: realizaAccion maps ALTA_MSP to insert, MODI_MSP to update and
 * CONF_MSP to a listing, and any other code is logged and answered with null. Each handler copies
 * the first data map of the request, takes its own agenda instance and puts the agenda's result
 * into a new InfoProceso for the same session. Flags travel as "S" or "N" in requests and replies.
 * The listing turns the agenda's "true" into "S" and every other value into "N", while the write
 * handlers turn "S" into true.
 */
package net.zalritra.age.comp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.EJBAgenda.EJBAgenda;
import net.intermediacion.agenda.FactoriaAgenda;
import net.obj.InfoProceso;

public class CompMensajePre implements InterfaceAcciones {
    /**
     * The request being served; it is set only by the two-argument constructor, which
     * realizaAccion needs.
     */
    InterfaceInfoProceso iip;
    InterfaceSesionUsuario isu;
	
    public CompMensajePre() {
    }

    public CompMensajePre(InterfaceInfoProceso iip, InterfaceSesionUsuario isu ) {
        this.iip = iip;
        this.isu = isu;
    }

    public InterfaceInfoProceso realizaAccion() {
        InterfaceInfoProceso retorno = null;
        try {
            String cmd = iip.getProceso();
            if ( cmd.equals( "ALTA_MSP" ) ) {
                retorno = procesarAltaMpre();
            }
            else if ( cmd.equals( "MODI_MSP" ) ) {
                retorno = procesarModifMpre();
            }
            else if ( cmd.equals( "CONF_MSP" ) ) {
                retorno = getMensajesPre();
            }
            else
                Debug.mensaje( this, "El proceso: " + cmd + " no tiene asociado un metodo." );
            return retorno;
        }
        catch (Exception e) {
            Debug.error(e);
            // Reached only when reading or comparing the process code fails, so retorno is still
            // null here.
            return retorno;
        }
    }

    /**
     * Lists predefined messages that match the input map, passing 0 and 0 as the two numeric
     * arguments.
     */
    private InterfaceInfoProceso getMensajesPre() {
        InfoProceso retInfoProc = new InfoProceso( isu );
        EJBAgenda entidad = null;
        try {
            if( Debug.isMensajeEnabled() )
                Debug.mensaje( "ENTRADA getMensajesPre" );
			
            entidad = getAgenda();
			HashMap hmDatos = new HashMap((Map)iip.getDatos(0));
			

		    ArrayList ar = entidad.getMensajesPredefinidos(hmDatos, 0, 0, isu);
			// A null list adds ERADM0168, yet the null is still added to the reply as its data
			// item.
			if (ar==null)
			    retInfoProc.getMapaMsgErrores().addError("ERADM0168");
			else {
			    for (int i=0;i<ar.size();i++) {
				    HashMap fila = (HashMap)ar.get(i);
					// Rows are changed in place. A row lacking either field throws at equals,
					// which sends control to the catch: ERADM0168 is added and the list is not put
					// in the reply.
					String bor_man = (String) fila.get("CAM_AGE_SMP_BOR_MAN");
					String act_env = (String) fila.get("CAM_AGE_SMP_ACT_ENV_SMS");
					if (bor_man.equals("true"))
					    fila.put("CAM_AGE_SMP_BOR_MAN","S");
					else
					    fila.put("CAM_AGE_SMP_BOR_MAN","N");

                    if (act_env.equals("true"))
                        fila.put("CAM_AGE_SMP_ACT_ENV_SMS","S");
					else
					    fila.put("CAM_AGE_SMP_ACT_ENV_SMS","N");
				}
			}
			retInfoProc.addDatos(ar);
            entidad.remove();
			
			if( Debug.isMensajeEnabled() )
                Debug.mensaje( "SALIDA getMensajesPre:", retInfoProc );
        }
        catch ( Exception e ) {
            Debug.error( this, e );
            Debug.mensaje( this, "Error-T3:Procesa Obtener Mensajes Pre." );
            retInfoProc.getMapaMsgErrores().addError("ERADM0168");
            try { if (entidad!=null) entidad.remove();} catch (Exception re) {}
        }

        retInfoProc.setModulo( this.iip.getModulo() );
        retInfoProc.setProceso( this.iip.getProceso() );

        return retInfoProc;
    }

    /**
     * Creates a predefined message and returns the new code from the agenda as the only data item.
     */
    private InterfaceInfoProceso procesarAltaMpre() {
	    InfoProceso retInfoProc = new InfoProceso( isu );
        EJBAgenda entidad = null;
        try {
            entidad = getAgenda();
			HashMap hmDatos = new HashMap((Map)iip.getDatos(0));
			String descrip = (String) hmDatos.get("CAM_AGE_SMP_DES");
            String area    = (String) hmDatos.get("CAM_AGE_SMP_ARE");

			BigDecimal pro_ori = null;
			// Both process fields are optional: an absent key leaves null, and a present one must
			// be a decimal string.
			if (hmDatos.get("CAM_AGE_SMP_PRO_ORI")!=null)
			{
			    pro_ori = new BigDecimal((String) hmDatos.get("CAM_AGE_SMP_PRO_ORI"));
			}

			BigDecimal pro_enl = null;
			if (hmDatos.get("CAM_AGE_SMP_PRO_ENL")!=null)
			{
			    pro_enl = new BigDecimal((String) hmDatos.get("CAM_AGE_SMP_PRO_ENL"));
			}

			String asunto = (String)    hmDatos.get("CAM_AGE_SMP_ASU");
			String texto  = (String)    hmDatos.get("CAM_AGE_SMP_TXT_PRE");
			boolean activaenvio = false;
            boolean borrman     = false;
            // Required: a missing or non-numeric value throws and ends in ERADM0169 through the
            // outer catch.
            BigDecimal diascaduc = new BigDecimal((String) hmDatos.get("CAM_AGE_SMP_DIA_CAD"));    
            String acti = (String) hmDatos.get("CAM_AGE_SMP_ACT_ENV_SMS");
            String borr = (String) hmDatos.get("CAM_AGE_SMP_BOR_MAN");

            // Only "S" sets a flag to true; "N" and any other text leave it false, while a null
            // value throws.
            if (acti.equals("S"))
                activaenvio=true;
            else if (acti.equals("N"))
                activaenvio=false;
			if (borr.equals("S"))
			    borrman=true;
            else if (borr.equals("N"))
                borrman=false;
			// The inner catch separates a failed agenda write from bad input. Both report
			// ERADM0169.
			try {
			    BigDecimal     codMpre = entidad.altaMensajePredefinido(descrip,area,pro_ori,pro_enl,asunto,texto,activaenvio,borrman,diascaduc, isu);
			    retInfoProc.addDatos(codMpre);
		    }
			catch (Exception e)
		    {
			    Debug.error(this,e);
			    retInfoProc.getMapaMsgErrores().addError("ERADM0169");
			}
			// Reached after a success or an inner failure, so the instance is released either way.
			entidad.remove();
		}
        catch (Exception e)
		{
            Debug.error(this,e);
			retInfoProc.getMapaMsgErrores().addError("ERADM0169");
            try { if (entidad!=null) entidad.remove();} catch (Exception re) {}
        }
        retInfoProc.setModulo( this.iip.getModulo() );
        retInfoProc.setProceso( this.iip.getProceso() );
        return retInfoProc;
    }

    /**
     * Updates the predefined message with identifier CAM_AGE_SMP_IDE, reading the same fields by
     * the same rules as the insert.
     */
    private InterfaceInfoProceso procesarModifMpre() {
	    InfoProceso retInfoProc = new InfoProceso( isu );
        EJBAgenda entidad = null;
        try {
            entidad = getAgenda();
			HashMap hmDatos = new HashMap((Map)iip.getDatos(0));
			BigDecimal iden = new BigDecimal((String) hmDatos.get("CAM_AGE_SMP_IDE"));
			String descrip = (String) hmDatos.get("CAM_AGE_SMP_DES");
            String area    = (String) hmDatos.get("CAM_AGE_SMP_ARE");

			BigDecimal pro_ori = null;
			if (hmDatos.get("CAM_AGE_SMP_PRO_ORI")!=null)
			{
			    pro_ori = new BigDecimal((String) hmDatos.get("CAM_AGE_SMP_PRO_ORI"));
			}

			BigDecimal pro_enl = null;
			if (hmDatos.get("CAM_AGE_SMP_PRO_ENL")!=null)
			{
			    pro_enl = new BigDecimal((String) hmDatos.get("CAM_AGE_SMP_PRO_ENL"));
			}

			String asunto = (String)    hmDatos.get("CAM_AGE_SMP_ASU");
			String texto  = (String)    hmDatos.get("CAM_AGE_SMP_TXT_PRE");
			boolean activaenvio = false;
            boolean borrman     = false;
            BigDecimal diascaduc = new BigDecimal((String) hmDatos.get("CAM_AGE_SMP_DIA_CAD"));    
            String acti = (String) hmDatos.get("CAM_AGE_SMP_ACT_ENV_SMS");
            String borr = (String) hmDatos.get("CAM_AGE_SMP_BOR_MAN");

            if (acti.equals("S"))
                activaenvio=true;
            else if (acti.equals("N"))
                activaenvio=false;
			if (borr.equals("S"))
			    borrman=true;
            else if (borr.equals("N"))
                borrman=false;
			try {
			    BigDecimal     ret = entidad.modMensajePredefinido(iden, descrip,area,pro_ori,pro_enl,asunto,texto,activaenvio,borrman,diascaduc, isu);
			    retInfoProc.addDatos(ret);
		    }
			catch (Exception e)
		    {
			    // Unlike the insert handler, this inner catch only adds ERADM0170 and does not log
			    // the exception.
			    retInfoProc.getMapaMsgErrores().addError("ERADM0170");
			}
			entidad.remove();
        }
        catch (Exception e)
		{
            Debug.error(this,e);
			retInfoProc.getMapaMsgErrores().addError("ERADM0170");
            try { if (entidad!=null) entidad.remove();} catch (Exception re) {}
        }
        retInfoProc.setModulo( this.iip.getModulo() );
        retInfoProc.setProceso( this.iip.getProceso() );
        return retInfoProc;
    }

	
	
	
    /**
     * Each handler calls this to get its own instance; a factory failure reaches the handler's
     * outer catch with entidad still null, so no remove is attempted.
     */
    private EJBAgenda getAgenda() throws Exception {
        return FactoriaAgenda.getAgendaEntidad();
    }
}
