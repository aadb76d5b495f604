/*
 * String constants used as request parameter keys, read through the companion object; each value
 * is the literal key text.
 */
package com.evlanix.pmapps.rest

class APIParams {
    companion object {
        val ROUTE_ID = "rutaId"
        val USER_ID = "userId"
        val ROUTE_NAME = "nombreRuta"
        val FECHA = "fecha"
        val TIEMPOESPERA = "tiempoEspera"
        val DIRECCIONES = "direcciones"
        val OPCIONESRUTA = "opcionesRuta"
    }
}
