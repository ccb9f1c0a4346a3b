package br.com.ralvavan

// ── Controle de versão ────────────────────────────────────────────────────────

data class VersionResponse(val versionCode: String)
