package app.view

/**
 * Marks a row model that list screens bind into views.
 */
interface ViewFactory
