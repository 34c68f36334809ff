package inc.yukawa.chain.kafka.connect.admin;

import java.util.HashMap;
import java.util.Map;

import io.netty.util.ResourceLeakDetector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.is;
import static org.springframework.boot.test.context.SpringBootTest.WebEnvironment.RANDOM_PORT;

/**
 * Runs the service against the Kafka Connect worker that kafka-connect/start runs on localhost:8083.
 */
@SpringBootTest(webEnvironment = RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class ConnectAdminApplicationTests {

  private static final String NAME = "test-source";
  private static final String CONNECTOR = "/admin/kafka/connectors/" + NAME;
  private static final String SOURCE = "org.apache.kafka.connect.file.FileStreamSourceConnector";
  private static final String ERROR_DETAILS = "$.messages[?(@.level == 'ERROR')]";

  static {
    ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.PARANOID);
  }

  @Autowired
  private WebTestClient client;

  private static Map<String, Object> config(String connectorClass) {
    return Map.of("connector.class", connectorClass, "file", "data/test.txt", "topic", "test");
  }

  private WebTestClient.BodyContentSpec create(Map<String, Object> config) {
    return client.post().uri(CONNECTOR).bodyValue(config).exchange().expectStatus().isOk().expectBody();
  }

  private WebTestClient.BodyContentSpec call(String method, String uri) {
    return client.method(HttpMethod.valueOf(method)).uri(uri).exchange().expectStatus().isOk().expectBody();
  }

  private void awaitState(String state) throws InterruptedException {
    // Kafka Connect changes state asynchronously, so this polls for at most 50 × 200 ms = 10 s.
    // The assertion after the loop reports the last state if it never arrives.
    for (int i = 0; i < 50 && !state.equals(connectorState()); i++) {
      Thread.sleep(200);
    }
    call("GET", CONNECTOR + "/status").jsonPath("$.connector.state").isEqualTo(state);
  }

  private Object connectorState() {
    Map<?, ?> status = client.get().uri(CONNECTOR + "/status").exchange().expectBody(Map.class).returnResult().getResponseBody();
    return ((Map<?, ?>) status.get("connector")).get("state");
  }

  @BeforeEach
  void createConnector() {
    // Configured connectors left by an earlier test are removed first, so every test starts with
    // only test-source.
    call("DELETE", "/admin/connectors");
    create(config(SOURCE)).jsonPath("$.key").isEqualTo(NAME).jsonPath(ERROR_DETAILS).doesNotExist();
  }

  @AfterEach
  void deleteConnectors(CapturedOutput output) {
    // Failures come back as 200 with error details, so deleting an already deleted connector does
    // not fail cleanup.
    call("DELETE", CONNECTOR);
    call("DELETE", "/admin/connectors");
    // A Kafka Connect response body that is never read is reported by Netty once it is collected.
    System.gc();
    // One more request after the collection lets Netty report collected, unreleased buffers before
    // the output is read.
    call("GET", "/admin/connectors/name");
    assertThat(output.getAll()).doesNotContain("LEAK:");
  }

  @Test
  void createdConnectorIsNamedAndLoaded() {
    call("GET", "/admin/connectors/name").jsonPath("$[?(@ == '" + NAME + "')]").exists();
    call("GET", CONNECTOR).jsonPath("$.name").isEqualTo(NAME).jsonPath("$.type").isEqualTo("source");
  }

  @Test
  void loadsConfigStatusAndTasks() {
    call("GET", CONNECTOR + "/config").jsonPath("$.file").isEqualTo("data/test.txt");
    call("GET", CONNECTOR + "/status").jsonPath("$.name").isEqualTo(NAME).jsonPath("$.connector.state").exists();
    call("GET", CONNECTOR + "/tasks").jsonPath("$[0].id.connector").isEqualTo(NAME);
  }

  @Test
  void loadOfUnknownConnectorFails() {
    // Loading an unknown connector is a server error, unlike writes, which report failures as
    // details.
    client.get().uri("/admin/kafka/connectors/unknown").exchange().expectStatus().is5xxServerError().expectBody();
  }

  @Test
  void createReportsKafkaConnectErrors() {
    // The connector already exists from setup, so this create gets Kafka Connect's 409 and no key.
    create(config(SOURCE))
        .jsonPath("$.key").doesNotExist()
        .jsonPath("$.messages[0].code").isEqualTo("409")
        .jsonPath("$.messages[0].msg").isEqualTo("Connector " + NAME + " already exists");
    client.post().uri("/admin/kafka/connectors/test-unknown").bodyValue(config("Unknown")).exchange().expectBody()
        .jsonPath("$.messages[0].level").isEqualTo("ERROR")
        .jsonPath("$.messages[0].code").isEqualTo("400");
  }

  @Test
  void pausesAndResumes() throws InterruptedException {
    call("PUT", CONNECTOR + "/pause").jsonPath("$.key").isEqualTo(NAME).jsonPath(ERROR_DETAILS).doesNotExist();
    awaitState("PAUSED");
    call("PUT", CONNECTOR + "/resume").jsonPath("$.key").isEqualTo(NAME).jsonPath(ERROR_DETAILS).doesNotExist();
    awaitState("RUNNING");
    call("PUT", "/admin/kafka/connectors/unknown/pause").jsonPath("$.messages[0].code").isEqualTo("404");
    call("PUT", "/admin/kafka/connectors/unknown/resume").jsonPath("$.messages[0].code").isEqualTo("404");
  }

  @Test
  void updatesConnectorConfig() {
    // A copy is needed because Map.of is immutable.
    Map<String, Object> config = new HashMap<>(config(SOURCE));
    config.put("topic", "test-updated");
    client.put().uri(CONNECTOR).bodyValue(config).exchange().expectBody().jsonPath("$.key").isEqualTo(NAME).jsonPath(ERROR_DETAILS).doesNotExist();
    call("GET", CONNECTOR + "/config").jsonPath("$.topic").isEqualTo("test-updated");
    client.put().uri(CONNECTOR).bodyValue(config("Unknown")).exchange().expectBody()
        .jsonPath("$.messages[0].level").isEqualTo("ERROR")
        .jsonPath("$.messages[0].code").isEqualTo("400");
  }

  @Test
  void restartsConnector() {
    call("PUT", CONNECTOR + "/restart").jsonPath("$.key").isEqualTo(NAME).jsonPath(ERROR_DETAILS).doesNotExist();
    call("PUT", "/admin/kafka/connectors/unknown/restart").jsonPath("$.messages[0].level").isEqualTo("ERROR");
  }

  @Test
  void deletesConnector() {
    call("DELETE", CONNECTOR).jsonPath("$.key").isEqualTo(NAME).jsonPath(ERROR_DETAILS).doesNotExist();
    call("GET", "/admin/connectors/name").jsonPath("$[?(@ == '" + NAME + "')]").doesNotExist();
    call("DELETE", CONNECTOR).jsonPath("$.messages[0].msg").isEqualTo("NOT_FOUND");
  }

  @Test
  void initCreatesConfiguredConnectors() {
    // With delete=false, existing connectors are kept. The key is the number of configured
    // connectors, as text.
    call("POST", "/admin/connectors?delete=false").jsonPath("$.key").isEqualTo("2").jsonPath(ERROR_DETAILS).doesNotExist();
    call("GET", "/admin/connectors").jsonPath("$[*].name").value(containsInAnyOrder("lines-source", "lines-sink"));
    call("GET", "/admin/connectors/status").jsonPath("$.length()").isEqualTo(2);
    // A second init without deleting reports 409 for both connectors, yet the key is still 2.
    call("POST", "/admin/connectors?delete=false").jsonPath("$.key").isEqualTo("2")
        .jsonPath("$.messages.length()").isEqualTo(2)
        .jsonPath("$.messages[*].code").value(everyItem(is("409")));
  }

  @Test
  void deletesConfiguredConnectors() {
    call("POST", "/admin/connectors?delete=false");
    call("DELETE", "/admin/connectors").jsonPath("$.key").isEqualTo("2").jsonPath(ERROR_DETAILS).doesNotExist();
    call("GET", "/admin/connectors/name").jsonPath("$[?(@ == 'lines-source' || @ == 'lines-sink')]").doesNotExist();
  }

  @Test
  void initRecreatesExistingConfiguredConnectors() {
    call("POST", "/admin/connectors?delete=false");
    // Without delete=false, existing connectors are deleted and recreated, so repeating the init
    // gives no errors.
    for (int i = 0; i < 2; i++) {
      call("POST", "/admin/connectors").jsonPath("$.key").isEqualTo("2").jsonPath(ERROR_DETAILS).doesNotExist();
    }
    call("GET", "/admin/connectors/status").jsonPath("$[*].connector.state").value(everyItem(is("RUNNING")))
        .jsonPath("$[*].name").value(containsInAnyOrder("lines-source", "lines-sink"));
  }
}
