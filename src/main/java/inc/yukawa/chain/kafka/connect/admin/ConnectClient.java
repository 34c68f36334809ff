package inc.yukawa.chain.kafka.connect.admin;

import inc.yukawa.chain.base.core.domain.result.EditResult;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Reactive operations on remote connectors, each one addressed by its connector name.
 */
public interface ConnectClient {

  Flux<String> findConnectorNames();

  Mono<Map<String, Object>> loadConnector(String name);
  Mono<Map<String, Object>> loadConnectorConfig(String name);
  Mono<Map<String, Object>> loadConnectorStatus(String name);
  Flux<Map<String, Object>> findConnectorTasks(String name);

  /**
   * Failures are reported inside the EditResult as error details instead of as an error signal.
   * Implementations follow that rule.
   */
  Mono<EditResult> createConnector(String name, Map<String, Object> config);
  Mono<EditResult> updateConnector(String name, Map<String, Object> config);
  Mono<EditResult> deleteConnector(String name);

  Mono<EditResult> pauseConnector(String name);
  Mono<EditResult> restartConnector(String name);
  Mono<EditResult> resumeConnector(String name);
}
