package net.intermediacion.clases.fecha;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Date;

/**
 * Fecha corta en formato dd/MM/yyyy.
 */
public class Fecha {
    private static final DateTimeFormatter CORTA = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT);

    private LocalDate fecha;

    /** Fecha de hoy. */
    public Fecha() {
        fecha = LocalDate.now();
    }

    public Fecha(String texto) throws FechaException {
        try {
            fecha = LocalDate.parse(texto, CORTA);
        } catch (RuntimeException e) {
            throw new FechaException("fecha no valida: " + texto);
        }
    }

    public void sumaDias(int dias) {
        fecha = fecha.plusDays(dias);
    }

    /** Positivo si esta fecha es posterior a la otra, negativo si es anterior y 0 si son iguales. */
    public int comparaFechas(Fecha otra) {
        return fecha.compareTo(otra.fecha);
    }

    /** Literal de fecha para una consulta, p.e. DATE '2026-12-17'. */
    public String fechaCorta2Query() {
        return "DATE '" + fecha + "'";
    }

    public String getFechaCorta() {
        return fecha.format(CORTA);
    }

    public Date fecha2Date() {
        return Date.from(fecha.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
