/*
 * Pairs a status type with an ordered list of key/description messages, skipping null additions,
 * and gives keys and descriptions back as separate lists in the same order.
 */
package br.com.seldetra.comuns.status.base;

import br.com.seldetra.comuns.status.enums.TipoStatusEnum;

import java.util.ArrayList;
import java.util.List;

public class RetornoStatus {
	
	
	private TipoStatusEnum 			tipoStatus;
	private List<ChaveDescricao>	listaDeMensagens;
	
	
	public RetornoStatus(TipoStatusEnum tipoStatus){
		
		// Created once and never replaced, so getListaDeMensagens always hands out this same live
		// list.
		listaDeMensagens = new ArrayList<ChaveDescricao>();
		
		this.tipoStatus = tipoStatus;
	}


	
	public TipoStatusEnum getTipoStatus() {
		return tipoStatus;
	}


	
	public void setTipoStatus(TipoStatusEnum tipoStatus) {
		this.tipoStatus = tipoStatus;
	}


	
	public List<ChaveDescricao> getListaDeMensagens() {
		return listaDeMensagens;
	}
	
	
	public void addMensagem(ChaveDescricao mensagem){
		
		if(mensagem != null){
			this.listaDeMensagens.add(mensagem);
		}		
	}
	
	
	/**
	 * A null list is ignored, but null elements inside it are added, and getListaDeChaves or
	 * getListaDeDescricoes would then throw NullPointerException.
	 */
	public void addListaDeMensagens(List<ChaveDescricao> mensagens){
		
		if(mensagens != null){
			this.listaDeMensagens.addAll(mensagens);
		}
	}
	
	public List<String> getListaDeChaves(){
		
		// Builds a new list on each call; position i holds the key of message i, matching position
		// i of getListaDeDescricoes.
		List<String> chaves = new ArrayList<String>();
		
		for (ChaveDescricao chaveDescricao : listaDeMensagens) {
			chaves.add(chaveDescricao.getChave());
		}
		
		return chaves;
		
	}
	
	public List<String> getListaDeDescricoes(){
		
		List<String> descricoes = new ArrayList<String>();
		
		for (ChaveDescricao chaveDescricao : listaDeMensagens) {
			descricoes.add(chaveDescricao.getDescricao());
		}
		
		return descricoes;
		
	}
	
	

}
