/*
 * Exposes the configured connector set over HTTP under /admin/connectors and hands each request to
 * ConnectAdmin unchanged. The GET endpoints stream connector details, names or statuses. POST sets
 * the connectors up again and DELETE removes them, and each answers with one aggregated
 * EditResult.
 */
package inc.yukawa.chain.kafka.connect.admin;

import inc.yukawa.chain.base.core.domain.result.EditResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Api(value = "ConnectAdmin", tags = "Admin")
@RestController
@RequestMapping(value = "/admin/connectors",
    produces = {"application/json", "text/xml"})
public class ConnectAdminRest {

  private static final Logger LOG = LoggerFactory.getLogger(ConnectAdminRest.class);

  private ConnectAdmin connectAdmin;

  public ConnectAdminRest(ConnectAdmin connectAdmin) {
    this.connectAdmin = connectAdmin;
  }

  @GetMapping
  @ApiOperation(value = "findConnectors", notes = "find connectors", responseContainer = "List", response = HashMap.class)
  public Flux<Map<String, Object>> findConnectors() {
    // Returns details only for names in the configured map, not for every connector on the server.
    return connectAdmin.findConnectors();
  }

  @GetMapping("name")
  @ApiOperation(value = "findConnectorNames", notes = "find connector names", responseContainer = "List", response = String.class)
  public Flux<String> findConnectorNames() {
    // The names come straight from the server, so connectors outside the configured set appear
    // here too.
    return connectAdmin.findConnectorNames();
  }

  @GetMapping("status")
  @ApiOperation(value = "findConnectorStatus", notes = "find connector status", responseContainer = "List", response = HashMap.class)
  public Flux<Map<String, Object>> findConnectorStatus() {
    return connectAdmin.findConnectorStatus();
  }

  // delete defaults to true, so a POST with no parameter removes the configured connectors before
  // creating them again. Pass delete=false to only create them.
  @PostMapping
  @ApiOperation(value = "initConnectors", notes = "setup connector(s)", response = EditResult.class)
  public Mono<EditResult> initConnectors(
      @RequestParam(value = "delete", defaultValue = "true") boolean delete
  ) {
    LOG.debug("initConnectors with delete={}", delete);
    return connectAdmin.initConnectors(delete);
  }

  // Removes only the configured connectors, and the summary holds one detail per connector.
  @DeleteMapping
  @ApiOperation(value = "deleteConnectors", notes = "delete connectors", response = EditResult.class)
  public Mono<EditResult> deleteConnectors() {
    LOG.debug("deleteConnectors");
    return connectAdmin.deleteConnectors();
  }

}
