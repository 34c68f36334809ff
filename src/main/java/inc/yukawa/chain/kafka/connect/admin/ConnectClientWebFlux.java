/*
 * Calls a connector server's REST API through a WebClient, using paths that start at /connectors.
 * Read methods use retrieve() and emit the decoded JSON, so error statuses become error signals.
 * Create and update share editConnector, which sends a JSON body and turns the response into an
 * EditResult. Delete, pause, restart and resume look only at the status code. Every write method
 * puts failures into the EditResult as error details and sets the connector name as the key only
 * on success.
 */
package inc.yukawa.chain.kafka.connect.admin;

import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.core.domain.result.ResultDetail;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class ConnectClientWebFlux implements ConnectClient {

  private static final Logger log = LoggerFactory.getLogger(ConnectClientWebFlux.class);

  /**
   * Shared by all calls. It must be built with the server's base URL, since every path here is
   * relative.
   */
  private final WebClient webClient;

  public ConnectClientWebFlux(WebClient webClient) {
    this.webClient = webClient;
  }

  @Override
  public Flux<String> findConnectorNames() {

    // retrieve() turns HTTP error statuses into error signals here. The write methods use
    // exchange() or exchangeToMono() and report errors inside the result instead.
    return webClient.get().uri("/connectors")
        .accept(MediaType.APPLICATION_JSON)
        .retrieve()
        .bodyToFlux(String.class);
  }

  @Override
  public Mono<Map<String, Object>> loadConnector(String name) {
    return webClient.get().uri("/connectors/{name}", name)
        .accept(MediaType.APPLICATION_JSON)
        .retrieve().bodyToMono(ParameterizedTypeReference.forType(Map.class));

  }

  @Override
  public Mono<Map<String, Object>> loadConnectorConfig(String name) {
    return webClient.get().uri("/connectors/{name}/config", name)
        .accept(MediaType.APPLICATION_JSON)
        .retrieve().bodyToMono(ParameterizedTypeReference.forType(Map.class));
  }

  @Override
  public Mono<Map<String, Object>> loadConnectorStatus(String name) {
    return webClient.get().uri("/connectors/{name}/status", name)
        .accept(MediaType.APPLICATION_JSON)
        .retrieve().bodyToMono(ParameterizedTypeReference.forType(Map.class));
  }

  @Override
  public Flux<Map<String, Object>> findConnectorTasks(String name) {
    return webClient.get().uri("/connectors/{name}/tasks", name)
        .accept(MediaType.APPLICATION_JSON)
        .retrieve().bodyToFlux(ParameterizedTypeReference.forType(Map.class));
  }

  @Override
  public Mono<EditResult> createConnector(String name, Map<String, Object> config) {
    log.debug("createConnector: {} {}", name, config);
    // Create expects the name and config side by side in the body, e.g. {name: n, config: {...}}.
    Map<String, Object> req = new HashMap<>();
    req.put("name", name);
    req.put("config", config);
    return editConnector(webClient.post().uri("/connectors"), req, name);
  }

  @Override
  public Mono<EditResult> updateConnector(String name, Map<String, Object> config) {
    log.debug("updateConnector: {} {}", name, config);
    // The update request body is the config map itself.
    return editConnector(webClient.put().uri("/connectors/{name}/config", name), config, name);
  }

  /**
   * started is taken when the Mono is built, not on subscription, so took includes any wait before
   * subscribing. The body is decoded as a Map even on an error status, so the server's message
   * field can be reported.
   */
  private Mono<EditResult> editConnector(WebClient.RequestBodySpec request, Object requestBody, String name) {
    long started = System.currentTimeMillis();
    return request
        .accept(MediaType.APPLICATION_JSON)
        .contentType(MediaType.APPLICATION_JSON)
        .syncBody(requestBody)
        .exchange()
        .flatMap(clientResponse -> clientResponse.toEntity(Map.class))
        .map(entity -> {
          final Map<String, Object> body = entity.getBody();
          log.trace("editConnector: entity {}", body);
          EditResult result = new EditResult("editConnector", String.class);
          // Checked first: an empty body gives a plain error detail with the status code, even
          // when the status is a success.
          if (body == null) {
            result.addMessage(ResultDetail.error("no response.body", entity.getStatusCodeValue(), name));
          } else if (entity.getStatusCode().isError()) {
            // For an error status, the detail takes the body's message entry. A 409 with {message:
            // m} gives the detail m with the code 409.
            result.addMessage(ResultDetail.error(body.get("message"), entity.getStatusCodeValue(), name));
          } else {
            // The key is set only here, on success. ConnectAdmin uses it to name the created or
            // deleted connectors in its info details.
            result.setKey(name);
          }
          result.setTook(System.currentTimeMillis() - started);
          return result;
        });
  }

  @Override
  public Mono<EditResult> deleteConnector(String name) {
    log.debug("deleteConnector: {}", name);
    return webClient.delete().uri("/connectors/{name}", name)
        .accept(MediaType.APPLICATION_JSON)
        .exchangeToMono(response -> {
          EditResult result = new EditResult("deleteConnector", String.class);
          HttpStatus status = response.statusCode();
          if (status.isError()) {
            result.addMessage(ResultDetail.error(status.name(), status.value(), name));
          } else {
            result.setKey(name);
          }
          return Mono.just(result);
        });
  }

  @Override
  public Mono<EditResult> pauseConnector(String name) {
    return webClient.put().uri("/connectors/{name}/pause", name)
        .accept(MediaType.APPLICATION_JSON)
        .exchangeToMono(response -> {
          EditResult result = new EditResult("pauseConnector", String.class);
          HttpStatus status = response.statusCode();
          if (status.isError()) {
            result.addMessage(ResultDetail.error(status.name(), status.value(), name));
          } else {
            result.setKey(name);
          }
          return Mono.just(result);
        });
  }

  @Override
  public Mono<EditResult> restartConnector(String name) {
    // Restart is a POST to the server, while pause and resume are PUTs.
    return webClient.post().uri("/connectors/{name}/restart", name)
        .accept(MediaType.APPLICATION_JSON)
        .exchangeToMono(response -> {
          EditResult result = new EditResult("restartConnector", String.class);
          HttpStatus status = response.statusCode();
          if (status.isError()) {
            result.addMessage(ResultDetail.error(status.name(), status.value(), name));
          } else {
            result.setKey(name);
          }
          return Mono.just(result);
        });
  }

  @Override
  public Mono<EditResult> resumeConnector(String name) {
    return webClient.put().uri("/connectors/{name}/resume", name)
        .accept(MediaType.APPLICATION_JSON)
        .exchangeToMono(response -> {
          EditResult result = new EditResult("resumeConnector", String.class);
          HttpStatus status = response.statusCode();
          if (status.isError()) {
            result.addMessage(ResultDetail.error(status.name(), status.value(), name));
          } else {
            result.setKey(name);
          }
          return Mono.just(result);
        });
  }

}
