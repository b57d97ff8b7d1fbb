package net.zalritra.age;

import local.seguridad.InterfaceSesionUsuario;
import local.seguridad.SesionUsuario;
import local.util.Debug;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceAgenda;
import net.interfaces.InterfaceInfoProceso;
import net.zalritra.age.comp.CompListaDist;
import net.zalritra.age.comp.CompMantFi;
import net.zalritra.age.comp.CompMantMic;
import net.zalritra.age.comp.CompMensajeManual;
import net.zalritra.age.comp.CompMensajePre;

import org.apache.log4j.Logger;

/**
 * Componente servidor para la resoluci&oacute;n de las acciones del proceso de Agenda de Mensajes.
 *
 */
public class SrvAgenda implements InterfaceAgenda,InterfaceAcciones {
   /**
    * Contiene el objeto con toda la informaci&oacute;n referente al proceso.
    */
   InterfaceInfoProceso iip;

   /**
    * Contiene la informaci&oacute;n de la sesi&oacute;n del usuario.
    */
   InterfaceSesionUsuario isu;

   /**
    * Instancia de un objeto para la impresi&oacute;n de log.
    */
   Logger myLog = Logger.getLogger(this.getClass());

   /**
    * Constructor de la clase.
    * @param pIip (InterfaceInfoProceso) Objeto con toda la informaci&oacute;n referente al proceso.
    * @param pIsu (InterfaceSesionUsuario) Informaci&oacute;n de la sesi&oacute;n del usuario.
    */
   public SrvAgenda(InterfaceInfoProceso pIip, InterfaceSesionUsuario pIsu) {
       iip=pIip;
       isu=pIsu;
   }

   /**
    * Ejecuta la tarea correspondiente a la operaci&oacute;n.
    * @return (InterfaceInfoProceso) Objeto con toda la informaci&oacute;n referente al proceso, incluyendo el resultado de la operaci&oacute;n.
    */
   public InterfaceInfoProceso realizaAccion() {
      // Stays null unless one of the five keys below matches, so callers get null for any other
      // key.
      InterfaceInfoProceso retorno=null;
      // The key is compared with equals, so a null key throws here; a key that matches no branch
      // leaves the result null.
      String clase=iip.getClave();
      if (clase.equals("cMsj")) { // para los mensajes manuales
           if (myLog.isInfoEnabled()) {
               myLog.info("Procesando operacion mensajes manuales");
           }
           CompMensajeManual cm = new CompMensajeManual(iip,isu);
           // Only the cMsj and cListaDist branches mark the session as having the agenda active.
           // They do it by casting the session to SesionUsuario, which fails for any other
           // implementation. The flag is set only if the component returns without throwing.
           retorno=cm.realizaAccion();
           ((SesionUsuario)isu).setAgendaActiva(true);
          }
          else if (clase.equals("cListaDist")) { // para existencia de listados de distribucion
               if (Debug.isMensajeEnabled()) {
                   Debug.mensaje(this,"Procesando operacion listas de distribución");
               }
               CompListaDist cl = new CompListaDist(iip,isu);
               retorno=cl.realizaAccion();
               ((SesionUsuario)isu).setAgendaActiva(true);
              }
              else if (clase.equals("cMpre")) { // para mensajes predefinidos
                   if (Debug.isMensajeEnabled()) {
                     Debug.mensaje(this,"Procesando operacion mensajes predefinidos");
                   }
                   // Unlike cMsj and cListaDist, this branch and the cMic and cfi branches leave
                   // the session's agenda flag untouched.
                   CompMensajePre cm = new CompMensajePre(iip,isu);
                   retorno=cm.realizaAccion();
                  }
                  else if (clase.equals("cMic")) { // para mensajes de inicio conexion
                       if (Debug.isMensajeEnabled()) {
                         Debug.mensaje(this,"Procesando operación mant. mensajes de inicio conexion");
                       }
                       CompMantMic cm = new CompMantMic(iip,isu);
                       retorno=cm.realizaAccion();
                      }
							else if (clase.equals("cfi")) { // para ficheros informativos
								if (myLog.isInfoEnabled()) {
									myLog.info("Procesando operación mant.ficheros informativos");
								}
								CompMantFi cm = new CompMantFi(iip,isu);
								retorno=cm.realizaAccion();
							}
      return retorno;
   }
}
