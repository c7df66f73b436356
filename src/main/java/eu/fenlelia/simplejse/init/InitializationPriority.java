package eu.fenlelia.simplejse.init;

/**
 * Priority value for sorting script initialization.
 */
public @interface InitializationPriority {
	
	/**
	 * Sort key for initialization order; any double, fractions included, is allowed.
	 */
	double value();
}
