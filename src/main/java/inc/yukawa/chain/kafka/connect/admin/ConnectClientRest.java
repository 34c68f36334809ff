/*
 * Exposes single-connector operations under /admin/kafka/connectors. Each endpoint passes the path
 * name, plus the JSON body for create and update, straight to ConnectClient. Reads return the
 * server's JSON as maps, with tasks streamed as a list. Writes and lifecycle actions return an
 * EditResult that reports failures as error details. Unlike ConnectAdmin, these endpoints work on
 * any connector name, not only the configured set.
 */
package inc.yukawa.chain.kafka.connect.admin;

import inc.yukawa.chain.base.core.domain.result.EditResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Api(value = "ConnectClientRest", tags = "Admin Kafka")
@RestController
@RequestMapping(value = "/admin/kafka/connectors",
    produces = {"application/json", "text/xml"})
public class ConnectClientRest {

  // The one collaborator, injected through the constructor, that every endpoint delegates to.
  private ConnectClient connectClient;

  @Autowired
  public ConnectClientRest(ConnectClient connectClient) {
    this.connectClient = connectClient;
  }

  @GetMapping(path = "{name}")
  @ApiOperation(value = "loadConnector", notes = "load connector")
  public Mono<Map<String, Object>> loadConnector(
      @PathVariable("name") @ApiParam(example = "chain-console-elastic-data") String name
  ) {
    // With the WebFlux client, an HTTP error status such as an unknown name comes through as an
    // error signal, not as a result.
    return connectClient.loadConnector(name);
  }

  @GetMapping(path = "{name}/config")
  @ApiOperation(value = "loadConnectorConfig", notes = "load connector config")
  public Mono<Map<String, Object>> loadConnectorConfig(
      @PathVariable("name") @ApiParam(example = "chain-console-elastic-data") String name
  ) {
    return connectClient.loadConnectorConfig(name);
  }

  @GetMapping(path = "{name}/status")
  @ApiOperation(value = "loadConnectorStatus", notes = "load connector status")
  public Mono<Map<String, Object>> loadConnectorStatus(
      @PathVariable("name") @ApiParam(example = "chain-console-elastic-data") String name
  ) {
    return connectClient.loadConnectorStatus(name);
  }

  @GetMapping(path = "{name}/tasks")
  @ApiOperation(value = "findConnectorTasks", notes = "find connector tasks")
  public Flux<Map<String, Object>> findConnectorTasks(
      @PathVariable("name") @ApiParam(example = "chain-console-elastic-data") String name
  ) {
    // Streams one map per task of the named connector.
    return connectClient.findConnectorTasks(name);
  }

  @PostMapping(path = "{name}")
  @ApiOperation(value = "createConnector", notes = "create connector")
  public Mono<EditResult> createConnector(
      @PathVariable("name") @ApiParam(example = "chain-console-elastic-data") String name,
      @RequestBody Map<String, Object> config
  ) {
    // The body is the bare config map. The client wraps it together with the path name before
    // posting.
    return connectClient.createConnector(name, config);
  }

  // The request body is only the config map, which replaces the connector's config.
  @PutMapping(path = "{name}")
  @ApiOperation(value = "updateConnector", notes = "update connector")
  public Mono<EditResult> updateConnector(
      @PathVariable("name") @ApiParam(example = "chain-console-elastic-data") String name,
      @RequestBody Map<String, Object> config
  ) {
    return connectClient.updateConnector(name, config);
  }

  @PutMapping(path = "{name}/pause")
  @ApiOperation(value = "pauseConnector", notes = "pause connector")
  public Mono<EditResult> pauseConnector(
      @PathVariable("name") @ApiParam(example = "chain-console-elastic-data") String name
  ) {
    // Pause, resume and restart send no body. The name becomes the result key only when the
    // server's status is not an error.
    return connectClient.pauseConnector(name);
  }

  @PutMapping(path = "{name}/resume")
  @ApiOperation(value = "resumeConnector", notes = "resume connector")
  public Mono<EditResult> resumeConnector(
      @PathVariable("name") @ApiParam(example = "chain-console-elastic-data") String name
  ) {
    return connectClient.resumeConnector(name);
  }

  @PutMapping(path = "{name}/restart")
  @ApiOperation(value = "restartConnector", notes = "restart connector")
  public Mono<EditResult> restartConnector(
      @PathVariable("name") @ApiParam(example = "chain-console-elastic-data") String name
  ) {
    // Exposed as PUT here, while the client sends a POST to the server's restart path.
    return connectClient.restartConnector(name);
  }

  @DeleteMapping(path = "{name}")
  @ApiOperation(value = "deleteConnector", notes = "delete connector")
  public Mono<EditResult> deleteConnector(
      @PathVariable("name") @ApiParam(example = "chain-console-elastic-data") String name
  ) {
    // Fails softly: an error status becomes an error detail named after the status, such as
    // NOT_FOUND with 404.
    return connectClient.deleteConnector(name);
  }


}
