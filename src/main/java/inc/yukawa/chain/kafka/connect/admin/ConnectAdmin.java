/*
 * Manages a fixed set of connectors, given as a map from connector name to config, through a
 * ConnectClient. The per-connector finders make one client call per map key and stream the
 * results. deleteConnectors and createConnectors each gather one detail per connector into a
 * single EditResult. initConnectors can run the delete pass first, then runs the create pass and
 * merges the two results.
 */
package inc.yukawa.chain.kafka.connect.admin;

import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.core.domain.result.ResultDetail;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class ConnectAdmin {

  private final ConnectClient connectClient;

  /**
   * Map from connector name to config. Its keys pick the connectors to act on, and its values are
   * sent only on create.
   */
  private final Map<String, Map<String, Object>> connectors;

  public ConnectAdmin(ConnectClient connectClient, Map<String, Map<String, Object>> connectors) {
    this.connectClient = connectClient;
    this.connectors = connectors;
  }

  public Flux<String> findConnectorNames() {
    // Asks the server for every connector name it has, unlike the other finders, which cover only
    // the configured names.
    return connectClient.findConnectorNames();
  }

  public Flux<Map<String, Object>> findConnectorStatus() {
    // flatMap runs the calls concurrently, so results arrive in completion order, not map order.
    return Flux.fromIterable(connectors.keySet()).flatMap(connectClient::loadConnectorStatus);
  }

  public Flux<Map<String, Object>> findConnectors() {
    return Flux.fromIterable(connectors.keySet()).flatMap(connectClient::loadConnector);
  }

  public Mono<EditResult> deleteConnectors() {
    // The client reports a failure as an error detail inside its result, so one failed delete does
    // not stop the others. Each result becomes either its error detail or an info detail.
    return Flux.fromIterable(connectors.entrySet()).flatMap(entry -> connectClient.deleteConnector(entry.getKey())).map(editResult -> {
      final ResultDetail error = editResult.findError();
      if (error != null) {
        return error;
      }
      return ResultDetail.info("Deleted " + editResult.getKey(), "DELETE", editResult.getKey());
    }).collectList().map(details -> {
      EditResult result = new EditResult("deleteConnectors", String.class);
      // The key is the number of details, one per connector. Three configured connectors give the
      // key "3", whether or not any of them failed.
      result.setKey(details.size() + "");
      result.addMessages(details);
      return result;
    });
  }

  public Mono<EditResult> createConnectors() {
    return Flux.fromIterable(connectors.entrySet()).flatMap(entry -> connectClient.createConnector(entry.getKey(), entry.getValue())).map(editResult -> {
      final ResultDetail error = editResult.findError();
      if (error != null) {
        return error;
      }
      return ResultDetail.info("Created " + editResult.getKey(), "OK", editResult.getKey());
    }).collectList().map(details -> {
      EditResult result = new EditResult("createConnectors", String.class);
      result.setKey(details.size() + "");
      result.addMessages(details);
      return result;
    });
  }

  public Mono<EditResult> initConnectors(boolean delete) {
    // This is taken when the method is called, not on subscription, so took also counts any wait
    // before subscribing.
    final long started = System.currentTimeMillis();
    Mono<EditResult> deleteResult;
    if (delete) {
      deleteResult = deleteConnectors();
    } else {
      // An empty placeholder, so zipWhen still has a value to pair with when the deletes are
      // skipped.
      deleteResult = Mono.just(new EditResult());
    }
    // zipWhen subscribes to the creates only once the deletes have finished.
    return deleteResult.zipWhen(deleted -> createConnectors()).map(zip -> {
      EditResult initResult = new EditResult("initConnectors", String.class);
      initResult.merge(zip.getT1());
      initResult.merge(zip.getT2());
      // The key comes from the create pass, which is the number of connectors attempted.
      initResult.setKey(zip.getT2().getKey());
      initResult.setTook(System.currentTimeMillis() - started);
      return initResult;
    });
  }
}
