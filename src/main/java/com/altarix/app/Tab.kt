/*
 * Lists the app's sections, each carrying the label text shown for it.
 */
package com.altarix.app

enum class Tab(val label: String) { Home("Início"), Live("Ao vivo"), Films("Filmes"), Search("Buscar"), Saved("Favoritos"), Help("Ajuda") }
