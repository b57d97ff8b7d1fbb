package net.zalritra.age;

import java.util.HashMap;

import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.FachadaAgenda;

/**
 * Componente servidor para la resoluci&oacute;n de las acciones del proceso de Agenda de Mensajes.
 *
 */
public class SrvTareasAgenda implements InterfaceAcciones {
   /**
    * Contiene el objeto con toda la informaci&oacute;n referente al proceso.
    */
   InterfaceInfoProceso iip;

   /**
    * Contiene la informaci&oacute;n de la sesi&oacute;n del usuario.
    */
   InterfaceSesionUsuario isu;

   /**
    * Constructor de la clase.
    * @param pIip (InterfaceInfoProceso) Objeto con toda la informaci&oacute;n referente al proceso.
    * @param pIsu (InterfaceSesionUsuario) Informaci&oacute;n de la sesi&oacute;n del usuario.
    */
   public SrvTareasAgenda(InterfaceInfoProceso pIip, InterfaceSesionUsuario pIsu) {
       iip=pIip;
       isu=pIsu;
   }

	/**
	 * Only the BOR_MSJ_AUT_CAD process is handled; any other process returns iip unchanged. A
	 * failure is only logged, so iip is then returned without a summary.
	 */
	public InterfaceInfoProceso realizaTarea() {

		// Mirar el proceso adecuado
		String proceso=iip.getProceso();

		if(proceso.equals("BOR_MSJ_AUT_CAD")) {
			// Proceso de borrado de los mensajes autom. caducados
			try {
				FachadaAgenda fa = new FachadaAgenda(isu);
				HashMap ret = fa.borrarMensajesAutomaticosCaducados();
				String sTotal = (String)ret.get("TOTAL");
				// TOTAL and KO must be present as decimal strings; a missing or non-numeric value
				// throws and ends in the catch below.
				int iTotal = Integer.parseInt(sTotal);
				int errors = Integer.parseInt((String)ret.get("KO"));
				HashMap hmFi = new HashMap();
				if(errors == 0) {
					iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
					hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
					hmFi.put("TOTAL",sTotal);
					hmFi.put("OK",sTotal);
					iip.addDatos(hmFi);
				} else {
					iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
					hmFi.put("TOTAL",sTotal);
					// OK is derived from the counts, e.g. TOTAL 10 and KO 3 give OK 7.
					hmFi.put("OK",(Integer.toString(iTotal-errors)));
					hmFi.put("KO",(Integer.toString(errors)));
					iip.addDatos(hmFi);
				}
			} catch(Exception e) {
				Debug.error(this,e);
			}
		}

		return iip;
	}


}
