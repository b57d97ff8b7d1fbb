package net.interfaces;

/**
 * Interfaz de marca de los componentes de la agenda.
 */
public interface InterfaceAcciones {
}
