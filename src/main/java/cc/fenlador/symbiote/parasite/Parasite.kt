package cc.fenlador.symbiote.parasite

/**
 * Marks a listener method that receives the data of every packet sent under id; addListener reads
 * it by reflection at run time.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Parasite(val id: String)
