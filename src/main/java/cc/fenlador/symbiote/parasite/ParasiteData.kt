/*
 * Records which annotated method on which listener handles an id.
 */
package cc.fenlador.symbiote.parasite

import java.lang.reflect.Method

data class ParasiteData(
    val instance: Any,
    val method: Method,
    val id: String
)
