package io.dorvavo.app.platform

/** Платформенная веб-страница; оболочка ничего с ней не делает, только передаёт
 *  её в [BrowserViews]. */
interface BrowserPage
