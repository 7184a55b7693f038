/*
 * Declares an empty final class with no members of its own.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

public final class PerfilSwitchMap {
}
