/*
 * Signature-failure exception carrying one of seven numeric codes, each mapped by getMessage(int)
 * to a Portuguese user-facing text. Both constructors pass the code to the base class, and one of
 * them also passes a caller-supplied detail message.
 */
package br.com.torlavia.exception;

public class LSAAssinaturaDigitalException extends LSGExceptionBase {
	/**
	 * Codes run consecutively from 1 to 7. A new code needs a matching case in getMessage,
	 * otherwise it falls to the default branch.
	 */
	public static final int CERTIFICADO_NAO_ENCONTRADO = 1;
	public static final int REPOSITORIO_NAO_ENCONTRADO = 2;
	public static final int ERRO_REALIZAR_DOWNLOAD = 3;
	public static final int ERRO_REALIZAR_UPLOAD= 4;
	public static final int ERRO_REALIZAR_ASSINATURA = 5;
	public static final int ERRO_ARQUIVO_CORROMPIDO = 6;
	public static final int ERRO_CRIAR_ARQUIVO = 7;
	
	public LSAAssinaturaDigitalException(int code, String errorMessage) {
		super(code, errorMessage);
	}

	public LSAAssinaturaDigitalException(int code) {
		super(code);
	}

	/**
	 * Unknown codes yield an empty string.
	 */
	@Override
	public String getMessage(int code) {
		switch (code) {
		case CERTIFICADO_NAO_ENCONTRADO: return "O certificado selecionado não pode ser encontrado no repositório";
		case REPOSITORIO_NAO_ENCONTRADO: return "O repositório de certificados não pôde ser carregado";
		// Download and upload codes give their default network hint only when getErrorMessage() is
		// empty. When a detail message was supplied, they return an empty string instead.
		case ERRO_REALIZAR_DOWNLOAD: return (getErrorMessage().isEmpty() ? "Não foi possível buscar o arquivo a ser assinado (Verifique suas configurações de rede)" : "");
		case ERRO_REALIZAR_UPLOAD: return (getErrorMessage().isEmpty() ? "Não foi possível enviar o arquivo assinado (Verifique suas configurações de rede)." : "");
		case ERRO_REALIZAR_ASSINATURA: return "Erro ao realizar a assinatura";
		case ERRO_ARQUIVO_CORROMPIDO: return "Não foi possível carregar o arquivo para assinatura (Não foi possível gravar o arquivo obtido no disco local)";
		case ERRO_CRIAR_ARQUIVO: return "Não foi possível criar arquivo(s) para realizar a assinatura (Verifique os privilégios de acesso ao diretório ou a integridade do disco local)";
		default: return "";
		}
	}
}
