/*
 * Marker type that lets a class be passed to addListener.
 */
package cc.fenlador.symbiote.parasite

interface ParasiteListener
