package net.zalritra.age;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.ToNumberPolicy;

import local.seguridad.SesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.obj.InfoMensaje;
import net.obj.InfoProceso;

/**
 * Arranque: hace la parte de la capa web. Lee una petici&oacute;n JSON de la entrada est&aacute;ndar
 * (idEntidadGestora, modulo, clave, proceso, accion y datos), construye la sesi&oacute;n y el InfoProceso,
 * llama a SrvAgenda (o a SrvTareasAgenda si la clave es "tarea") y escribe la respuesta en JSON.
 * Los ficheros (byte[]) viajan en Base64.
 */
public class InicioAgenda {
    static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.BIG_DECIMAL)
            .setDateFormat("dd/MM/yyyy HH:mm:ss")
            .disableHtmlEscaping()
            .registerTypeAdapter(byte[].class, (JsonSerializer<byte[]>) (b, tipo, ctx) -> new JsonPrimitive(Base64.getEncoder().encodeToString(b)))
            .registerTypeAdapter(byte[].class, (JsonDeserializer<byte[]>) (j, tipo, ctx) -> Base64.getDecoder().decode(j.getAsString()))
            .create();

    public static void main(String[] args) {
        System.out.println(GSON.toJson(ejecuta(new InputStreamReader(System.in, StandardCharsets.UTF_8))));
    }

    public static InterfaceInfoProceso ejecuta(Reader peticion) {
        JsonObject json = JsonParser.parseReader(peticion).getAsJsonObject();
        SesionUsuario isu = new SesionUsuario(json.get("idEntidadGestora").getAsBigDecimal());
        InfoProceso iip = new InfoProceso(isu);
        iip.setModulo(texto(json, "modulo"));
        iip.setClave(texto(json, "clave"));
        iip.setProceso(texto(json, "proceso"));
        iip.setAccion(texto(json, "accion"));
        if (json.has("datos"))
            iip.addDatos(GSON.fromJson(json.get("datos"), "ENVI_MSG".equals(iip.getProceso()) ? InfoMensaje.class : HashMap.class));
        if ("tarea".equals(iip.getClave()))
            return new SrvTareasAgenda(iip, isu).realizaTarea();
        return new SrvAgenda(iip, isu).realizaAccion();
    }

    private static String texto(JsonObject json, String nombre) {
        JsonElement valor = json.get(nombre);
        return valor == null || valor.isJsonNull() ? null : valor.getAsString();
    }
}
