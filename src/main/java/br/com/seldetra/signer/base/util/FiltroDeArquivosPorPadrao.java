package br.com.seldetra.signer.base.util;

import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.Padrao;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FilenameUtils;

/**
 * Accepts regular files whose names look like policy files of the given standard. A null standard
 * accepts every policy name.
 */
public class FiltroDeArquivosPorPadrao implements FileFilter {
	private final Padrao padrao;
	
	public FiltroDeArquivosPorPadrao(Padrao padrao){
		this.padrao = padrao; 
	}
	
	public Padrao getPadrao(){
		return this.padrao;
	}
	
	@Override
	public boolean accept(File arquivo) {
		if (arquivo == null) return false;
		String nomeArquivo= arquivo.getName();
		// Directories and other non-regular files are always rejected.
		if (arquivo.isFile()) {
			if (this.aceitaNomeArquivo(nomeArquivo)) return true;
		}
		return false;
	}

	private boolean aceitaNomeArquivo(String nomeArquivo) {		
		// Variaveis auxiliares
		boolean identificadorAutorizado= false;
		boolean identificadorPA= false;
		
		// Lista de arquivos que identifica uma PA
		/*
		 * Nomes de arquivos podem ter uma extensao indicando (formato do arquivo)
		 * exemplos:
		 * 2.16.76.1.7.1.12.2.3-3.3_PAdES_201803141115.der - PAdES
		 * 2.16.76.1.7.1.12.2.3-3.3_CAdES_201803141115.der - CAdES
		 * 2.16.76.1.7.1.12.2.3-3.3_XAdES_201803141115.xml - XAdES
		 */
		identificadorPA= nomeArquivo.contains("2.16.76.1.7.1.");
		
		// Verifica se o arquivo é uma PA válida para o padrão especificado
		if (identificadorPA) {
			
			// For names with the OID prefix, the decision rests on the standard that
			// IdentificadorPolitica parses from the name without its extension.
			if (padrao == null) {
				// Se padrao == null pode usar esse de criterio de aceitacao
				identificadorAutorizado= true;
			} else {
				// Identica o identificador do arquivo
				IdentificadorPolitica identificadorDoArquivo= IdentificadorPolitica.getIdentificador(FilenameUtils.removeExtension(nomeArquivo));
				
				// Verificar se corresponde a PA para padrao CAdES
				if (this.padrao == Padrao.CADES) {
					if (identificadorDoArquivo.getPadrao() == Padrao.CADES) identificadorAutorizado= true;
					else identificadorAutorizado= false;
				}
				// Verificar se corresponde a PA para padrao XAdES
				else if (this.padrao == Padrao.XADES) {
					if (identificadorDoArquivo.getPadrao() == Padrao.XADES) identificadorAutorizado= true;
					else identificadorAutorizado= false;
				}
				// Verificar se corresponde a PA para padrao PAdES
				else if (this.padrao == Padrao.PADES) {
					if (identificadorDoArquivo.getPadrao() == Padrao.PADES) identificadorAutorizado= true;
					else identificadorAutorizado= false;
				}
			}									
		}
		// Se o nome nao contem identificador ICP e o padrão é nulo, usa o formato do arquivo como criterio de aceitacao
		else if (padrao == null) {
			// Without the prefix and with no standard, only the ending decides. "der" and "xml"
			// are matched without a dot, so any name ending in those letters passes.
			if (nomeArquivo.endsWith("der") || nomeArquivo.endsWith("xml")) identificadorAutorizado= true;
			else identificadorAutorizado= false;
		}
		// Verificar se corresponde a PA para padrao PAdES
		else if (padrao == Padrao.PADES) {
			// Without the prefix, the name must contain the standard's label in exact case and end
			// in "der". A lowercase "pades" is rejected.
			if (nomeArquivo.contains("PAdES") && nomeArquivo.endsWith("der")) {
				identificadorAutorizado= true;
			}
			else identificadorAutorizado= false;
		}
		// Verificar se corresponde a PA para padrao CAdES
		else if (padrao == Padrao.CADES) {
			if (nomeArquivo.contains("CAdES") && nomeArquivo.endsWith("der")) {
				identificadorAutorizado= true;
			}
			else identificadorAutorizado= false;
		}	
		// Verificar se corresponde a PA para padrao XAdES
		else{
			// This branch handles every remaining non-null standard, not just XADES.
			if (nomeArquivo.contains("XAdES") && nomeArquivo.endsWith("xml")) {
				identificadorAutorizado= true;
			}
			else identificadorAutorizado= false;
		}
		return identificadorAutorizado;
	}

	@SuppressWarnings("unused")
	private boolean correspondePadrao(String nomeDoArquivo) {		
		// Variaveis auxiliares
		boolean correspondePadrao= false;
		
		if (padrao == null) {
			// Se padrao == null pode usar esse de criterio de aceitacao
			correspondePadrao= true;
		} else {
			// Identica o identificador do arquivo
			IdentificadorPolitica identificadorDoArquivo= IdentificadorPolitica.getIdentificador(FilenameUtils.removeExtension(nomeDoArquivo));
			
			// Verificar se corresponde a PA para padrao CAdES
			if (this.padrao == Padrao.CADES) {
				if (identificadorDoArquivo.getPadrao() == Padrao.CADES) correspondePadrao= true;
			}
			// Verificar se corresponde a PA para padrao XAdES
			else if (this.padrao == Padrao.XADES) {
				if (identificadorDoArquivo.getPadrao() == Padrao.XADES) correspondePadrao= true;
			}
			// Verificar se corresponde a PA para padrao PAdES
			else if (this.padrao == Padrao.PADES) {
				if (identificadorDoArquivo.getPadrao() == Padrao.PADES) correspondePadrao= true;
			}
		}
		return correspondePadrao;
	}
}
