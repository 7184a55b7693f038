package br.com.seldetra.ts.BRyTSSDK;

/**
 * Acesso às mensagens da biblioteca de carimbo do tempo, na forma usada por
 * {@link br.com.seldetra.ts.excecoes.ExcecaoTS}; delega a {@link Mensagens}.
 */
public final class f {

	private static final f INSTANCIA = new f();

	private f() {
	}

	public static f a() {
		return INSTANCIA;
	}

	public String a(String chave) {
		return Mensagens.getInstancia().getMensagem(chave);
	}

	public String a(String chave, Object... args) {
		return Mensagens.getInstancia().getMensagem(chave, args);
	}
}
