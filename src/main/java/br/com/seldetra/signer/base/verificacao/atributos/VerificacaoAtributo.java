/*
 * Base for verifiers that record results on a StatusAbstract. registrarStatus optionally
 * overwrites the verification status, builds a code and message entry from the Mensagens bundle,
 * and files it under infos, alerts or errors according to the status passed in.
 */
package br.com.seldetra.signer.base.verificacao.atributos;

import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.util.Mensagens;

public abstract class VerificacaoAtributo {
	
	private Mensagens mensagens = Mensagens.getInstance();
		
	protected final void registrarStatus(String codigo, 
									StatusAbstract satatusAbstract, 
									Exception excecao,
									StatusVerificacaoEnum statusVerificacao, Object... variaveisMensagem){
		
		// A null status leaves the current status unchanged and files the entry as informative;
		// any status other than VALIDO_COM_ALERTA goes to the errors.
		if (statusVerificacao != null) {
			satatusAbstract.setStatusVerificacao(statusVerificacao);
		}
		
		//Identifica e cria a chave descrição
		ChaveDescricao chaveDescricao = criarChaveDescricao(codigo, variaveisMensagem);
		
		//Adiciona a lista correspondente ao status da chave.
		if (statusVerificacao == null) {
			//Informartivo
			if(!satatusAbstract.getRetornoInfos().getListaDeChaves().contains(codigo))
				satatusAbstract.getListaInfos().add(chaveDescricao);
		}else if (statusVerificacao == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			//Alerta
			if(!satatusAbstract.getRetornoAlertas().getListaDeChaves().contains(codigo))
				satatusAbstract.getListaAlertas().add(chaveDescricao);
		}else {
			//Erro.
			if(!satatusAbstract.getRetornoErros().getListaDeChaves().contains(codigo))
				satatusAbstract.getListaErros().add(chaveDescricao);
		}
		
		// The exception is set on the new entry even when a duplicate code kept it out of the
		// lists.
		chaveDescricao.setExcecao(excecao);		
	}

	private ChaveDescricao criarChaveDescricao(String codigo, Object... variaveisMensagem) {
		ChaveDescricao chaveDescricao;
		// A varargs call with no extra arguments passes an empty array, not null, so the plain
		// lookup runs only when null is passed explicitly.
		if(variaveisMensagem != null) {
			chaveDescricao = new ChaveDescricao(codigo, mensagens.getString(codigo, variaveisMensagem));
		}else {
			chaveDescricao = new ChaveDescricao(codigo, mensagens.getString(codigo));
		}
		return chaveDescricao;
	}
}
