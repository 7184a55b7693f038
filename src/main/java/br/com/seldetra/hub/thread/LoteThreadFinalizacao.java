/*
 * Plain holder that pairs a worker id with the signature streams that worker produced.
 * WorkerThread returns one per task, so callers can match each result to its batch. The no-arg
 * constructor leaves both fields null until the setters run.
 */
package br.com.seldetra.hub.thread;

import java.io.InputStream;
import java.util.List;

public class LoteThreadFinalizacao {
	
	private Integer idThread;
	private List<InputStream> assinaturas;
	
	public LoteThreadFinalizacao() {
			
	}
	public LoteThreadFinalizacao(Integer idThread, List<InputStream> assinaturas) {
		this.idThread = idThread;
		this.assinaturas = assinaturas;
	}
	public Integer getIdThread() {
		return idThread;
	}
	public void setIdThread(Integer idThread) {
		this.idThread = idThread;
	}
	public List<InputStream> getAssinaturas() {
		return assinaturas;
	}
	public void setAssinaturas(List<InputStream> assinaturas) {
		this.assinaturas = assinaturas;
	}
	
}
